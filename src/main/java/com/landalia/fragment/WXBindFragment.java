/*
 * Screen that binds a WeChat or Facebook identity, passed in the arguments, to an existing account
 * the user enters. onCreateView keeps the activity as context and prefills saved credentials and a
 * country code. It also registers a receiver that takes the chosen country from SearchListActivity
 * by broadcast. Pressing bind validates the input, prefixes the country code to phone numbers,
 * broadcasts SHOW_WXBIND_NETDIALOG, then runs WxLoginTask or the Facebook bind. Facebook replies
 * close both dialogs through hideLoading, and onDestroy unregisters the receiver.
 */
package com.landalia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.social.LoginPlatform;
import com.social.login.FacebookLoginManager;
import com.soldedex.R;
import com.soldedex.wxapi.WxLoginTask;
import com.landalia.activity.RetPwdActivity;
import com.landalia.activity.SearchListActivity;
import com.landalia.data.PreferenceStore;
import com.landalia.entity.FBLoginResult;
import com.landalia.entity.WXUserInfo;
import com.landalia.listener.ThirdPartyLoginListener;
import com.landalia.util.CommonUtils;
import com.landalia.util.LocaleUtil;
import com.landalia.util.ToastUtil;
import com.landalia.widget.LoadingDialog;
import com.libhttp.entity.ThirdPartyLoginResult;

public class WXBindFragment extends BaseFragment implements View.OnClickListener{

    private EditText etAccount, etPassword;
    private Button btnBind;
    private TextView tvForgetPwd;
    private LinearLayout llCountryCode;
    /**
     * 从微信获取到的
     */
    private WXUserInfo wxUserInfo;
    /**
     * 从Facebook获取到的
     */
    private FBLoginResult fbUserInfo;
    /**
     * Set from getActivity in onCreateView. Toasts, broadcasts and receiver calls all go through
     * it, so it is null before the view exists.
     */
    private Context context;


    private TextView tvCountryCode;
    private TextView tvCountry;
    /**
     * Country code read from preferences. When present it must be numeric for the parseInt in
     * initViews.
     */
    private String recentCode;


    /**
     * Created in initViews; used both for the bind request and for forwarding activity results.
     */
    private FacebookLoginManager<FBLoginResult> fbLoginManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Lets onDestroy call unregisterReceiver only after registerCountryReceiver has run.
     */
    private boolean receiverRegistered;
    private void registerCountryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soldedex.ACTION_COUNTRY_CHOOSE");
        context.registerReceiver(countryReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before initViews and registerCountryReceiver, because both use it.
        context = getActivity();
        View root = inflater.inflate(R.layout.fragment_wxbind, container, false);

        initViews(root);
        registerCountryReceiver();
        return root;
    }

    public void initViews(View contentView) {
        tvForgetPwd = (TextView) contentView.findViewById(R.id.tv_forgetpwd);
        tvForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RetPwdActivity.class);
                startActivity(intent);
            }
        });
        etAccount = (EditText) contentView.findViewById(R.id.et_account);
        etPassword = (EditText) contentView.findViewById(R.id.et_pwd);

        String account = CommonUtils.getSavedAccount(context);
        String password = CommonUtils.getSavedPassword(context);

        llCountryCode = (LinearLayout) contentView.findViewById(R.id.ll_countrycode);
        llCountryCode.setOnClickListener(this);
        tvCountryCode = (TextView) contentView.findViewById(R.id.tv_countrycode);
        tvCountry = (TextView) contentView.findViewById(R.id.tv_country);
        recentCode = PreferenceStore.getInstance().getString(context, "gwell", "recentCode");
        String country = "";
        // A saved code wins. Otherwise the locale country picks a fixed code, with +1 for any
        // locale not listed.
        if (! TextUtils.isEmpty(recentCode)) {
            tvCountryCode.setText("+" + recentCode);
            country = SearchListActivity.getCountryName(context, Integer.parseInt(recentCode));
            tvCountry.setText(country);
        } else {
            if (LocaleUtil.isLocaleCountry("TW", context)) {
                tvCountryCode.setText("+886");
                country = SearchListActivity.getCountryName(context, 886);
                tvCountry.setText(country);

            } else if (LocaleUtil.isLocaleCountry("CN", context)) {
                tvCountryCode.setText("+86");
                country = SearchListActivity.getCountryName(context, 86);
                tvCountry.setText(country);
            } else if (LocaleUtil.isLocaleCountry("HK", context)) {
                tvCountryCode.setText("+852");
                country = SearchListActivity.getCountryName(context, 852);
                tvCountry.setText(country);
            } else {
                tvCountryCode.setText("+1");
                country = SearchListActivity.getCountryName(context, 1);
                tvCountry.setText(country);
            }
        }


        if (!TextUtils.isEmpty(account)) {
            etAccount.setText(account);
        }
        if (!TextUtils.isEmpty(password)) {
            etPassword.setText(password);
        }
        btnBind = (Button) contentView.findViewById(R.id.btn_bind);
        // Both identities come from the arguments, so the fragment must be created with a Bundle.
        wxUserInfo = (WXUserInfo) getArguments().getSerializable("wxUserInfo");
        fbUserInfo = (FBLoginResult) getArguments().getSerializable("fbUserInfo");

        btnBind.setOnClickListener(this);

        fbLoginManager = new FacebookLoginManager<>(LoginPlatform.FACEBOOK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, with no request-code filter.
        fbLoginManager.handleActivityResult(getActivity(), requestCode, resultCode, data);
    }

    public void showLoading() {
        // Reuses an open dialog. hideLoading nulls it, so the next call builds a new one.
        if (loadingDialog == null) loadingDialog = new LoadingDialog(context);
        loadingDialog.setMessage(context.getResources().getString(R.string.login_ing));
        loadingDialog.showDialog();
        loadingDialog.setCancelable(false);
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
            loadingDialog = null;
        }
        // Pairs with the show broadcast sent in attemptBind. It is sent even when no loading
        // dialog was open.
        context.sendBroadcast(new Intent("com.soldedex.CLOSE_WXBIND_NETDIALOG"));
    }

    private void attemptBind() {
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // The inputs are trimmed first, so whitespace-only counts as empty. A missing password
        // gives not_empty whether or not the account is set; only a missing account with a
        // password present gives input_account.
        if ((account == null || account.equals("")) || (password == null || password.equals(""))) {
            if ((account == null || account.equals("")) && (password == null || password.equals(""))) {
                ToastUtil.show(context, R.string.not_empty);
            } else if ((account != null && !account.equals("")) && (password == null || password.equals(""))) {
                ToastUtil.show(context, R.string.not_empty);
            } else if ((account == null || account.equals("")) && (password != null && !password.equals(""))) {
                ToastUtil.show(context, R.string.input_account);
            }
            return;
        }

        if (CommonUtils.isPhoneNumber(account) || CommonUtils.isEmail(account)) {
            // Email addresses and numbers starting with 0 are sent as typed. Other phone numbers
            // get the displayed code and a dash, e.g. "+86" and "12345678" become "+86-12345678".
            if (account.startsWith("0") || CommonUtils.isEmail(account)) {
                //提示框
                context.sendBroadcast(new Intent("com.soldedex.SHOW_WXBIND_NETDIALOG"));
            } else {
                account = tvCountryCode.getText().toString() + "-" + account;
                context.sendBroadcast(new Intent("com.soldedex.SHOW_WXBIND_NETDIALOG"));
            }
        } else {
            ToastUtil.show(context, R.string.phone_or_email_format_error);
            return;
        }
        // The WeChat identity takes precedence. With neither identity set, the show broadcast has
        // already been sent and no request follows.
        if (wxUserInfo != null) {
            new WxLoginTask(context, wxUserInfo, account, password, WxLoginTask.loginTypeTwo).execute();
        } else if (fbUserInfo != null){
            bindFbAccount(account, password);
        }
    }

    private void bindFbAccount(final String account, final String password) {

        fbLoginManager.bindAccount(fbUserInfo, account, password, new ThirdPartyLoginListener<ThirdPartyLoginResult>() {

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(ThirdPartyLoginResult result) {
                hideLoading();
                fbLoginManager.handleLoginResult(getActivity(), result, fbUserInfo);
            }

            @Override
            public void onError(String errorCode, Throwable e) {
                hideLoading();
                if (TextUtils.isEmpty(errorCode)) {
                    // An empty code is still formatted into the generic operator_error message.
                    ToastUtil.show(context, CommonUtils.formatString(R.string.operator_error, errorCode));
                    return;
                }
                if (CommonUtils.isNetErrorCode(errorCode)) {
                    // e.getMessage is read here, so network codes need a non-null throwable.
                    ToastUtil.show(context, CommonUtils.getErrorMessage(errorCode, e.getMessage()));
                    return;
                }
                switch (errorCode) {
                    // Reissues the same bind request. Each repeat runs onStart and showLoading
                    // again.
                    case "998":
                        // 重试绑定
                        bindFbAccount(account, password);
                        break;
                    case "10902004":
                        ToastUtil.show(context, R.string.account_no_exist);
                        break;
                    case "10902005":
                        ToastUtil.show(context, R.string.password_error);
                        break;
                    case "10902007":
                        ToastUtil.show(context, R.string.please_add_countrycode);
                        break;
                    case "999":
                        ToastUtil.show(context, R.string.other_was_checking);
                        break;
                    default:
                        ToastUtil.show(context, CommonUtils.formatString(R.string.operator_error, errorCode));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_countrycode:
                Intent searchList = new Intent(context, SearchListActivity.class);
                startActivity(searchList);
                break;
            case R.id.btn_bind:
                attemptBind();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            context.unregisterReceiver(countryReceiver);
            receiverRegistered = false;
        }
    }

    private BroadcastReceiver countryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The chosen country arrives as a string array with the name at index 0 and the code
            // at index 1. The code is shown with a leading plus.
            if (intent.getAction().equals("com.soldedex.ACTION_COUNTRY_CHOOSE")) {
                String[] strings = intent.getStringArrayExtra("info");
                tvCountry.setText(strings[0]);
                tvCountryCode.setText("+"+strings[1]);
            }
        }
    };
}
