// Stand-in for the social sign-in library's Facebook login (com.social.login.FacebookLoginManager):
// signs the Facebook user kept here in to the cloud stand-in and answers through the app's listener;
// its success step hands the signed-in identity to the app's third-party sign-in (WxLoginHelper).
package com.social.login;

import android.app.Activity;
import android.content.Intent;

import com.landalia.entity.WXUserInfo;
import com.landalia.listener.ThirdPartyLoginListener;
import com.libhttp.entity.ThirdPartyLoginResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;
import com.p2p.core.utils.PasswordEncoder;
import com.social.LoginPlatform;
import com.soldedex.wxapi.WxLoginHelper;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class FacebookLoginManager<T> {

    /** The Facebook user signed in on this phone; the cloud knows the identity by this id. */
    public static String facebookUserId = "fb-user-0001";

    public FacebookLoginManager(LoginPlatform platform) {
    }

    /** Signs in with the Facebook identity alone; option is the login type ("3" = register). */
    public void login(String option, T info, ThirdPartyLoginListener<ThirdPartyLoginResult> listener) {
        request(option, "", "", listener);
    }

    /** Binds the Facebook identity to an existing account. */
    public void bindAccount(T info, String account, String password, ThirdPartyLoginListener<ThirdPartyLoginResult> listener) {
        request("2", account, new PasswordEncoder().encode(password), listener);
    }

    private void request(String option, String account, String password, final ThirdPartyLoginListener<ThirdPartyLoginResult> listener) {
        listener.onStart();
        try {
            ApiManager.getInstance().thirdPartyLogin(option, facebookUserId, account, password, new SubscriberListener<ThirdPartyLoginResult>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onNext(ThirdPartyLoginResult result) {
                    String code = result.getError_code();
                    if ("0".equals(code)) {
                        listener.onSuccess(result);
                    } else {
                        listener.onError(code, new Throwable(code));
                    }
                }

                @Override
                public void onError(String errorCode, Throwable e) {
                    listener.onError(errorCode, e != null ? e : new Throwable(errorCode));
                }
            });
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            listener.onError("", e);
        }
    }

    /** The stand-in opens no Facebook screen, so there is no activity result to take. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(activity, requestCode, resultCode, data);
    }

    /** The login's last step: the app signs the identity in (session, account, home), as a WeChat one. */
    public void onLoginSuccess(Activity activity, ThirdPartyLoginResult result, T info) {
        WXUserInfo user = new WXUserInfo();
        user.unionid = facebookUserId;
        WxLoginHelper.thirdPartyLogin(activity, user, "", "", WxLoginHelper.loginTypeOne);
    }

    public void handleLoginResult(Activity activity, ThirdPartyLoginResult result, T info) {
        onLoginSuccess(activity, result, info);
    }
}
