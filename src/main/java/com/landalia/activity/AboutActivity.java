/*
 * Shows the app's about screen: the version name, the icon, and rows for a new-features web page,
 * the privacy policy and an update check. On creation it asks ApiManager for update information. A
 * success result with error code "0" is stored in updateResult and drives updateVersionView, which
 * shows either the new-version marker or the latest-version text. A tap on the check-update row
 * sends the request again while nothing is stored, or opens the update dialog when the stored flag
 * is 1. A result with code "10902012" sends a session-error broadcast instead.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.image.ImageLoader;
import com.landalia.global.MyApp;
import com.landalia.util.AppUpdateManager;
import com.landalia.util.ToastUtil;
import com.landalia.util.CommonUtils;
import com.libhttp.entity.AppUpdateResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;
import com.p2p.core.utils.P2PUtils;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    ImageView backButton;
    TextView aboutText;
    TextView versionText;
    ImageView aboutIcon;
    TextView privacyPolicyText;
    RelativeLayout versionUpdateLayout;
    RelativeLayout checkUpdateLayout;
    ImageView newVersionIcon;
    TextView updateText;
    ImageView newVersionArrow;

    /**
     * Stays null until a response with error code "0" arrives, and is only ever overwritten, never
     * cleared, in this class.
     */
    AppUpdateResult updateResult;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        context = this;
        initViews();
        // Runs after initViews, so the views that updateVersionView changes are bound before any
        // response is handled.
        checkUpdate();
    }

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.back_btn);
        privacyPolicyText = (TextView) findViewById(R.id.tx_privacy_policy);
        versionText = (TextView) findViewById(R.id.tx_version);
        aboutText = (TextView) findViewById(R.id.tx_about);
        versionText.setText(P2PUtils.getVersionName(context));
        versionUpdateLayout = (RelativeLayout)findViewById(R.id.r_version_update);
        newVersionIcon = (ImageView) findViewById(R.id.iv_new_version);
        newVersionArrow = (ImageView) findViewById(R.id.iv_new_version_right_arrow);
        updateText = (TextView) findViewById(R.id.tx_update);
        checkUpdateLayout = (RelativeLayout)findViewById(R.id.check_update);
        aboutIcon = (ImageView) findViewById(R.id.iv_about);

        backButton.setOnClickListener(this);
        privacyPolicyText.setOnClickListener(this);
        versionUpdateLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);

        ImageLoader.getInstance(context).loadImage(R.mipmap.ic_launcher,aboutIcon,10, R.mipmap.ic_launcher);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.r_version_update:
                Intent intent = new Intent(context, WebPageActivity.class);
                // The address is the update_server string resource with a fixed path appended, so
                // changing that resource moves this link too.
                intent.putExtra("url",getString(R.string.update_server) + "/static/app/features/app");
                intent.putExtra("title",getResources().getString(R.string.new_function));
                startActivity(intent);
                break;
            case R.id.check_update:
                // Null means no code "0" response has been stored yet, so the tap just asks again.
                // A stored result whose flag is not 1 makes the tap do nothing.
                if (updateResult == null) {
                    checkUpdate();
                }else if (updateResult.getUpdateFlag() == 1) {
                    AppUpdateManager.getInstance().showUpdateDialog(context,updateResult);
                }
                break;
            case R.id.tx_privacy_policy:
                Uri uri = Uri.parse(CommonUtils.getPrivacyPolicyUrl());
                // The policy opens in whichever app handles ACTION_VIEW for that URL, not inside
                // this activity.
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    private void checkUpdate() {
        ApiManager.getInstance().checkAppUpdate(new SubscriberListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(Object o) {
                // Only onNext acts; onStart and onError are empty, so a failed request leaves
                // updateResult and the views as they were.
                handleUpdateResult((AppUpdateResult) o);
            }

            @Override
            public void onError(String msg, Throwable e) {
            }

            public void handleUpdateResult(AppUpdateResult result) {
                if (context == null) {
                    return;
                }
                // A result that CommonUtils judges to be an error only shows a toast with its
                // message; the code switch below runs only for the other results.
                if (CommonUtils.isErrorResult(result)) {
                    ToastUtil.showMessage(context,
								CommonUtils.getErrorMessage(result));
                } else {
                    // Codes other than "0" and "10902012" fall through this switch with no effect.
                    switch (result.getError_code()) {
                        case "0":
                            updateResult = result;
                            updateVersionView();
                            break;
                        case "10902012":
                            Intent intent = new Intent();
                            intent.setAction("com.soldedex.SESSION_ID_ERROR");
                            // The broadcast carries no extras, so receivers learn what happened
                            // from its action alone, and updateResult is left unchanged.
                            MyApp.app.sendBroadcast(intent);
                            break;
                    }
                }
            }
        });
    }



    @Override
    public int getPageId() {
        return 4;
    }


    private void updateVersionView() {
        if (updateResult == null) {
            newVersionIcon.setVisibility(View.GONE);
            newVersionArrow.setVisibility(View.GONE);
            updateText.setVisibility(View.GONE);
        }
        // Flag 1 shows the new-version icon and arrow and hides the text. Any other flag hides
        // both and shows the latest-version text. It is the same flag value that makes a
        // check-update tap open the dialog.
        if (updateResult.getUpdateFlag() == 1) {
            newVersionIcon.setVisibility(View.VISIBLE);
            newVersionArrow.setVisibility(View.VISIBLE);
            updateText.setVisibility(View.GONE);
        }else {
            newVersionIcon.setVisibility(View.GONE);
            newVersionArrow.setVisibility(View.GONE);
            updateText.setText(getResources().getString(R.string.is_latest_version));
            updateText.setVisibility(View.VISIBLE);
        }
    }
}
