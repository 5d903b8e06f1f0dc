/*
 * Sends non-empty, trimmed feedback text through ApiManager and closes on success; the answer's
 * error code picks success, session expiry or an error toast.
 */
package com.landalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.soldedex.R;
import com.landalia.global.MyApp;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.libhttp.entity.HttpResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;

/**
 * Feedback form: sends the typed text to the cloud.
 */
public class FeedBackActivity extends BaseActivity {

    private EditText feedbackEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        feedbackEdit = (EditText) findViewById(R.id.et_feedback);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        String content = feedbackEdit.getText().toString().trim();
        // Text of only spaces is refused before any request is made.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.show(this, R.string.feedback_hint);
            return;
        }
        ApiManager.getInstance().sendFeedback(content, new SubscriberListener<HttpResult>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(HttpResult result) {
                // "0" means sent; "10902012" broadcasts SESSION_ID_ERROR through the application
                // object and leaves the page open; any other code is shown in the error toast.
                if ("0".equals(result.getError_code())) {
                    ToastUtil.show(FeedBackActivity.this, R.string.feedback_sent);
                    finish();
                } else if ("10902012".equals(result.getError_code())) {
                    MyApp.app.sendBroadcast(new Intent("com.soldedex.SESSION_ID_ERROR"));
                } else {
                    ToastUtil.show(FeedBackActivity.this, CommonUtils.formatString(R.string.operator_error, result.getError_code()));
                }
            }

            @Override
            public void onError(String errorCode, Throwable e) {
                // A failed request shows its code the same way as a server error does.
                ToastUtil.show(FeedBackActivity.this, CommonUtils.formatString(R.string.operator_error, errorCode));
            }
        });
    }

    @Override
    public int getPageId() {
        // Reported by BaseActivity as page_15.
        return 15;
    }
}
