/*
 * Completes a WeChat-based third-party login against the app's server and, on success, stores the
 * resulting account and switches to the main screen. thirdPartyLogin encodes the password, submits
 * the request through ApiManager and handles the reply in a SubscriberListener. An error code of
 * "0" leads to saveLoginInfo, "10902002" opens WXBindActivity with the WeChat profile, "998"
 * resubmits, and other codes show a message. Except for "998", each reply carrying a code first
 * broadcasts the close action that WXEntryActivity also sends.
 */
package com.soldedex.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.soldedex.R;
import com.landalia.activity.MainActivity;
import com.landalia.activity.WXBindActivity;
import com.landalia.data.ContactDao;
import com.landalia.data.PreferenceStore;
import com.landalia.data.WechatLoginInfo;
import com.landalia.entity.Account;
import com.landalia.entity.WXUserInfo;
import com.landalia.global.AccountManager;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.libhttp.entity.ThirdPartyLoginResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;
import com.p2p.core.utils.PasswordEncoder;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class WxLoginHelper {

	public static String loginTypeOne = "1";
    public static String loginTypeTwo = "2";
    public static String loginTypeThree = "3";

	/**
	 * This runs only for a "0" reply. info supplies the WeChat nickname, avatar URL and unionid,
	 * and every other stored field comes from result.
	 */
	private static void saveLoginInfo(Context context, ThirdPartyLoginResult result, WXUserInfo info) {
    	WechatLoginInfo modifyUserInfo = new WechatLoginInfo();
    	// Parsing to long and back drops leading zeros, so "000123" becomes "123". A verify code
    	// that is null or not a plain integer throws NumberFormatException here, before anything
    	// is saved.
    	String rCode1 = String.valueOf(Long.parseLong(result.getP2PVerifyCode1()));
        String rCode2 = String.valueOf(Long.parseLong(result.getP2PVerifyCode2()));
        // An existing active account is updated in place, so fields not set below keep their old
        // values; otherwise a fresh Account is filled.
        Account user = AccountManager.getInstance().getActiveAccount(context);
        if (null == user)
            user = new Account();
        user.three_number = result.getUserID();
        user.phone = result.getPhoneNO();
        user.email = result.getEmail();
        user.sessionId = result.getSessionID();
        user.rCode1 = rCode1;
        user.rCode2 = rCode2;
        user.countryCode = result.getCountryCode();
        user.logintype = "1";
        
        
        user.wxheadimgurl = info.headimgurl;
        user.wxnickname = info.nickname;
        user.autoid = result.getAutoAllotID();
        user.SessionId2 = result.getSessionID2();

        modifyUserInfo.loginType = "1";
        modifyUserInfo.contactId = result.getUserID();
        modifyUserInfo.email = result.getEmail();
        modifyUserInfo.countryCode = result.getCountryCode();
        modifyUserInfo.phone = result.getPhoneNO();
        modifyUserInfo.autoId = result.getAutoAllotID();
        
        modifyUserInfo.unionId = info.unionid;
        modifyUserInfo.wxName = info.nickname;
        modifyUserInfo.wxImgUrl = info.headimgurl;
        
		ContactDao.saveWechatLoginInfo(context, modifyUserInfo);
        // Order matters here. The account must be active before accountId is read back from it and
        // before the contact cache loads.
        AccountManager.getInstance().setActiveAccount(context, user);
        PreferenceStore.getInstance().setMallUrl(context, result.getMallUrl());
        PreferenceStore.getInstance().setHelpUrl(context, result.getHelpUrl());
        AppConstants.accountId = AccountManager.getInstance().getActiveAccount(context).three_number;
        ContactCache.load(context);
        // context must be an Activity. The cast below happens after MainActivity is started.
        // Home starts a new task that ends the old screens, so it is the only home.
        context.startActivity(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        ((Activity) context).finish();
    }
	public static void thirdPartyLogin(final Context context, final WXUserInfo info, final String account, final String password, final String countryCode) {
		// The password is encoded here on each call. A "998" retry calls this method again with
		// the plain password, so it is encoded afresh.
		String securityPwd = new PasswordEncoder().encode(password);

			SubscriberListener subscriberListener = new SubscriberListener(){
				@Override
				public void onStart() {
				}
				@Override
				public void onNext(Object subscriberResultObj) {
					// The listener assumes every emitted object is a ThirdPartyLoginResult; any
					// other type throws ClassCastException.
					ThirdPartyLoginResult subscriberResult = (ThirdPartyLoginResult) subscriberResultObj;

					handleLoginResult(subscriberResult);
				}
				
				@Override
				public void onError(String errorCode,Throwable e) {
					// Request failures show the error code in a toast without sending the close
					// broadcast.
					ToastUtil.showTextToast(context, CommonUtils.getStringWithArg(R.string.operator_error, errorCode));
				}
				
				private void handleLoginResult(ThirdPartyLoginResult result) {
			        // A null result shows a fixed code string as a toast, also with no close
			        // broadcast.
			        if (result == null) {
			        	ToastUtil.showTextToast(context, "30401001");
			        } else {
			            String code = result.getError_code();
			            Intent authIntent = new Intent();
			            authIntent.setAction("com.soldedex.CLOSE_WXBIND_NETDIALOG");
			            // Codes are compared as strings. A null error code would throw
			            // NullPointerException here.
			            switch (code) {
	                    case "0":
	                        context.sendBroadcast(authIntent);
	                        // The broadcast goes out before saveLoginInfo, which then starts
	                        // MainActivity and finishes context.
	                        saveLoginInfo(context, result, info);
	                        break;
	                    case "10902002":
	                        context.sendBroadcast(authIntent);
	                        Intent accountIntent = new Intent(context, WXBindActivity.class);
		                    // putExtra only accepts info here because WXUserInfo is Serializable
		                    // or Parcelable, so the binding screen receives the WeChat profile.
		                    accountIntent.putExtra("wxUserInfo",info);
	                        context.startActivity(accountIntent);
	                        break;
	                    case "10902004":
	                        context.sendBroadcast(authIntent);
	                        ToastUtil.showToast(context, R.string.account_no_exist);
	                        break;
	                    case "10902005":
	                        context.sendBroadcast(authIntent);
	                        ToastUtil.showToast(context, R.string.password_error);
	                        break;
	                    case "10902007":
	                        context.sendBroadcast(authIntent);
	                        ToastUtil.showToast(context, R.string.please_add_countrycode);
	                        break;
	                    case "998":
	                    	// the server asks for the request to be repeated
	                    	thirdPartyLogin(context, info, account, password, countryCode);
	                        break;
	                    case "999":
	                        context.sendBroadcast(authIntent);
	                        ToastUtil.showToast(context, R.string.other_was_checking);
	                        break;
	                    default:
	                        context.sendBroadcast(authIntent);
	                        ToastUtil.showTextToast(context, CommonUtils.getStringWithArg(R.string.operator_error, code));
	                        break;
	                    }
			        }
			    }
			};

		// Either checked exception is only printed. The listener is never called, so the user sees
		// no toast and no broadcast is sent.
		try {
			ApiManager.getInstance().thirdPartyLogin(countryCode, info.unionid, account, securityPwd,subscriberListener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    }

}
