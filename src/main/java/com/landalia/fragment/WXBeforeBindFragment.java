/*
 * Shown before binding a third-party account: the user can bind an existing account or continue as
 * a new user. The arguments carry either WeChat user info or a Facebook login result, and the
 * new-user action uses whichever is present. For WeChat it starts a WxLoginTask; for Facebook it
 * runs a third-party registration through FacebookLoginManager. The bind button only forwards to
 * the OnBindActionListener set by the host.
 */
package com.landalia.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.social.login.FacebookLoginManager;
import com.social.LoginPlatform;
import com.soldedex.R;
import com.soldedex.wxapi.WxLoginTask;
import com.landalia.entity.FBLoginResult;
import com.landalia.entity.WXUserInfo;
import com.landalia.listener.ThirdPartyLoginListener;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.landalia.widget.LoadingDialog;
import com.libhttp.entity.ThirdPartyLoginResult;
import com.debug.log.LogUtil;

public class WXBeforeBindFragment extends BaseFragment {

    /**
     * Must be set through setListener before the bind button is tapped, since the click handler
     * calls it without a null check.
     */
    private OnBindActionListener listener;

    public void setListener(OnBindActionListener listener) {
        this.listener = listener;
    }

    private Button bindButton;
    private FacebookLoginManager<FBLoginResult> fbLoginManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // WeChat info takes priority; the Facebook result is read only when no WeChat info is
        // present, so at most one of the two fields is set.
        if (getArguments().getSerializable("wxUserInfo") != null) {
            wxUserInfo = (WXUserInfo) getArguments().getSerializable("wxUserInfo");
        } else if (getArguments().getSerializable("fbUserInfo") != null) {
            fbLoginResult = (FBLoginResult) getArguments().getSerializable("fbUserInfo");
        }
        fbLoginManager = new FacebookLoginManager<>(LoginPlatform.FACEBOOK);
        View view = inflater.inflate(R.layout.fragment_wxbeforebind, container, false);
        initViews(view);
        // With a Facebook result, the icon is switched to the Facebook drawable after initViews
        // has bound it.
        if (fbLoginResult != null) {
            wechatIcon.setImageResource(R.drawable.socialize_facebook);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result, whatever its request code, through to the Facebook manager.
        fbLoginManager.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    private Context context;
    private TextView newUserView;
    private WXUserInfo wxUserInfo;
    private FBLoginResult fbLoginResult;
    private TextView confirmView;
    private ImageView wechatIcon;

    public void initViews(View view) {
        wechatIcon = (ImageView) view.findViewById(R.id.iv_wechat);
        bindButton = (Button) view.findViewById(R.id.btn_bind);
        newUserView = (TextView) view.findViewById(R.id.tv_newuser);
        confirmView = (TextView) view.findViewById(R.id.tv_confirm);

        confirmView.setText(String.format(getResources().getString(R.string.wxbind_confirm), getResources().getString(R.string.app_name)));
        newUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wxUserInfo != null) {
                    // Broadcasts SHOW_WXBIND_NETDIALOG first, then runs the WeChat login task with
                    // empty second and third arguments and the loginTypeThree mode.
                    context.sendBroadcast(new Intent("com.soldedex.SHOW_WXBIND_NETDIALOG"));
                    new WxLoginTask(context, wxUserInfo, "", "", WxLoginTask.loginTypeThree).execute();
                } else {
                    if (fbLoginResult != null) {
                        loginWithFacebook();
                    } else {
                        ToastUtil.show(context, "30403003");
                        Log.e("dxsTest", "wxUserInfo is null");
                    }
                }
            }
        });

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBindAction();
            }
        });
    }

    /**
     * Reuses the existing dialog or creates one. dismissLoading sets the field to null, so the
     * next call creates a fresh dialog.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
        }
        loadingDialog.setMessage(context.getResources().getString(R.string.login_ing));
        loadingDialog.show();
        loadingDialog.setCancelable(false);
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.stopLoading();
            loadingDialog = null;
        }
    }

    private void loginWithFacebook() {
        fbLoginManager.login(FBLoginResult.FacebookLoginOptioner.OPTION_THIRD_REGIST, fbLoginResult, new ThirdPartyLoginListener<ThirdPartyLoginResult>() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onError(String errorCode, Throwable t) {
                dismissLoading();
                LogUtil.log("注册失败了");
                // An empty code is shown as a generic operator error, and network codes get a
                // message built from the throwable. "998" calls loginWithFacebook again, other
                // listed codes map to specific messages, and anything else falls back to the
                // operator error.
                if (TextUtils.isEmpty(errorCode)) {
                    ToastUtil.show(context, CommonUtils.formatString(R.string.operator_error, errorCode));
                } else if (CommonUtils.isNetErrorCode(errorCode)) {
                    ToastUtil.show(context, CommonUtils.getErrorMessage(errorCode, t.getMessage()));
                } else {
                    switch (errorCode) {
                        case "998":
                            loginWithFacebook();
                            break;
                        case "999":
                            ToastUtil.show(context, R.string.other_was_checking);
                            break;
                        case "10902005":
                            ToastUtil.show(context, R.string.password_error);
                            break;
                        case "10902004":
                            ToastUtil.show(context, R.string.account_no_exist);
                            break;
                        case "10902007":
                            ToastUtil.show(context, R.string.please_add_countrycode);
                            break;
                        default:
                            ToastUtil.show(context, CommonUtils.formatString(R.string.operator_error, errorCode));
                            break;
                    }
                }
            }

            @Override
            public void onSuccess(ThirdPartyLoginResult result) {
                dismissLoading();
                // The loading dialog is closed first, then the manager completes the login using
                // both the server result and the original Facebook result.
                fbLoginManager.onLoginSuccess(getActivity(), result, fbLoginResult);
            }
        });
    }

    public interface OnBindActionListener {
        void onBindAction();
    }
}
