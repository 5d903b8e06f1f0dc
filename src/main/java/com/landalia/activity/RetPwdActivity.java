/*
 * Sends a password reset request for the typed account through ApiManager and reports the outcome
 * in a toast. The button runs resetPassword, which checks the input locally before any request is
 * made. The screen closes only when the server answers with code "0"; every other outcome leaves
 * it open.
 */
package com.landalia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.soldedex.R;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.libhttp.entity.HttpResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;

/**
 * Forgotten password: asks the cloud to send the account a reset link.
 */
public class RetPwdActivity extends BaseActivity {

    private EditText accountEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ret_pwd);
        accountEdit = (EditText) findViewById(R.id.et_account);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    private void resetPassword() {
        // Trimming first means an account of only spaces counts as empty and gets the prompt
        // instead of a request.
        String account = accountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            ToastUtil.show(this, R.string.input_account);
            return;
        }
        ApiManager.getInstance().resetPassword(account, new SubscriberListener<HttpResult>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(HttpResult result) {
                // Putting the constant first keeps a null error code from throwing; such a reply
                // just falls through to the generic message.
                if ("0".equals(result.getError_code())) {
                    ToastUtil.show(RetPwdActivity.this, R.string.reset_sent);
                    finish();
                } else if ("10902004".equals(result.getError_code())) {
                    ToastUtil.show(RetPwdActivity.this, R.string.account_no_exist);
                } else {
                    ToastUtil.show(RetPwdActivity.this, CommonUtils.formatString(R.string.operator_error, result.getError_code()));
                }
            }

            @Override
            public void onError(String errorCode, Throwable e) {
                // A failure before a parsed reply shows the library's error code the same way, and
                // the screen stays open for another try.
                ToastUtil.show(RetPwdActivity.this, CommonUtils.formatString(R.string.operator_error, errorCode));
            }
        });
    }

    @Override
    public int getPageId() {
        return 13;
    }
}
