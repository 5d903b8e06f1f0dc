/*
 * Parses a share link on every edit of the link field. Once the link parses as a share link, the
 * screen shows the device id and sharer name and enables the connect button. A scanned link
 * arrives as the "result" extra, both at launch and through onNewIntent, and is filled into the
 * field. Connecting passes the parsed entity to DeviceBindMasterAndAddVisitorActivity with
 * isMaster false and then closes this screen.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.data.Contact;
import com.landalia.entity.ShareUrlEntity;
import com.landalia.util.CommonUtils;
import com.p2p.core.analytics.EventReporter;

public class AddShareDeviceActivity extends BaseActivity implements View.OnClickListener {

    ImageView backButton;
    private LinearLayout line1Layout;
    private LinearLayout line2Layout;
    private EditText linkEditText;
    private Button connectButton;
    String scannedResult;
    private TextView deviceIdText;
    private TextView sharerNameText;
    /**
     * Replaced by each bindShareUrl call, so it holds the parse of the most recent text, and
     * onClick sends it as it is.
     */
    ShareUrlEntity shareUrlEntity;

    private Context context;
    private Contact contact;

    TextWatcher linkTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field rather than s and trims it, so spaces around a pasted link do not
            // affect parsing.
            String link = linkEditText.getText().toString().trim();
            bindShareUrl(link);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_share_device);
        // The extra may be absent; initViews skips pre-filling when it is null or empty.
        scannedResult = getIntent().getStringExtra("result");
        context = this;
        initViews();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new scan reaching this existing instance replaces the stored result, and initViews
        // fills the field with it.
        scannedResult = intent.getStringExtra("result");
        initViews();
    }

    private void initViews() {
        linkEditText = (EditText) findViewById(R.id.et_link);
        connectButton = (Button) findViewById(R.id.bt_connect);
        line1Layout = (LinearLayout) findViewById(R.id.l_line1);
        line2Layout = (LinearLayout) findViewById(R.id.l_line2);
        deviceIdText = (TextView) findViewById(R.id.tx_device_id);
        sharerNameText = (TextView) findViewById(R.id.tx_sharer);
        backButton = (ImageView) findViewById(R.id.back_btn);

        linkEditText.addTextChangedListener(linkTextWatcher);
        connectButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The button starts disabled, or as the last text seen left it. Only bindShareUrl enables
        // it, and only when the text parses as a share link.
        connectButton.setEnabled(shareUrlEntity != null && shareUrlEntity.isShareUrl());

        if (!TextUtils.isEmpty(scannedResult)) {
            // setText already fires linkTextWatcher, which parses the trimmed text. The next line
            // then parses the untrimmed scanned string again, and that last parse is the one kept
            // in shareUrlEntity.
            linkEditText.setText(scannedResult);
            bindShareUrl(scannedResult);
        }
        CommonUtils.setCursorToEnd(linkEditText);
        // Reported on every initViews call, so a scan delivered through onNewIntent reports the
        // page again.
        EventReporter.reportEvent(context,"add_share_device_page","Add share device page");
    }

    @Override
    public int getPageId() {
        return 107;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.bt_connect:
                Intent intent = new Intent(context,DeviceBindMasterAndAddVisitorActivity.class);
                intent.putExtra("contact",contact);
                intent.putExtra("isMaster",false);
                intent.putExtra("shareEntity", shareUrlEntity);
                startActivity(intent);
                // Finishing here means that leaving the next screen goes back past this one.
                finish();
                break;
            default:
                break;
        }
    }

    private boolean bindShareUrl(String link) {
        shareUrlEntity = new ShareUrlEntity(link);
        // A valid link fills the two text views, hides both line layouts and enables connect. Any
        // other text clears the views, shows the layouts and disables connect, so the button
        // follows each edit.
        if (shareUrlEntity.isShareUrl()) {
            deviceIdText.setText(shareUrlEntity.getDeviceId());
            sharerNameText.setText(shareUrlEntity.getSharerName());
            line1Layout.setVisibility(View.GONE);
            line2Layout.setVisibility(View.GONE);
            connectButton.setEnabled(true);
            return true;
        }else {
            sharerNameText.setText("");
            deviceIdText.setText("");
            line1Layout.setVisibility(View.VISIBLE);
            line2Layout.setVisibility(View.VISIBLE);
            connectButton.setEnabled(false);
            return false;
        }

    }

}
