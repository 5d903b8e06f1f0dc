/*
 * Lists email providers and opens ModifyBoundEmailActivity with request code 1, either for a
 * chosen provider or for manual SMTP setup. When that screen answers with result code 3, the
 * returned values are stored in fields and this screen closes. The same fields prefill the next
 * launch and form the result sent back with code 2. The back arrow, the Back key and a successful
 * edit all end through finishWithResult. isManualSet records which path was last taken and selects
 * which fields are read and written.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.soldedex.R;
import com.landalia.adapter.EmailTypeAdapter;
import com.landalia.data.Contact;

public class ChooseEmailTypeActivity extends BaseActivity {

    ImageView backButton;

    RecyclerView emailList;
    EmailTypeAdapter emailAdapter;
    /**
     * Both flags come from the launching intent and default to false; the SMTP key is spelled
     * "isSurportSMTP", and every put and get must use that exact spelling.
     */
    boolean supportManual;
    boolean supportSmtp;
    Contact contact;
    private Context context;
    /**
     * Address returned on the provider path; it is reused as the prefill only while it ends with
     * the chosen provider's suffix.
     */
    String emailAddress = "";
    /**
     * Becomes true only after an edit screen returns result code 3.
     */
    boolean isBound = false;
    //手动设置返回的数据
    String manualEmailAddress = "";
    String smtpServer = "";
    String senderEmail = "";
    String emailPassword = "";
    /**
     * Kept as a string because the edit screen returns "mport_number" as a string; it is parsed to
     * an int only when the manual path is launched.
     */
    String smtpPort = "0";
    boolean isManualSet = false;
    int encryptType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_email_type);

        supportManual = getIntent().getBooleanExtra("isSupportManual", false);
        supportSmtp = getIntent().getBooleanExtra("isSurportSMTP", false);
        contact = (Contact) getIntent().getSerializableExtra("contact");
        context = this;
        initViews();
    }

    public void initViews() {
        emailList = (RecyclerView) findViewById(R.id.list_email);
        backButton = (ImageView) findViewById(R.id.back_btn);
        emailAdapter = new EmailTypeAdapter(context);
        emailAdapter.setSupportManual(supportManual);
        emailList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        emailList.setAdapter(emailAdapter);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });
        emailAdapter.setOnItemClickListener(new EmailTypeAdapter.OnItemClickListener() {
            @Override
            public void onEmailTypeClick(String emailEnd, String emailRoot) {
                isManualSet = false;
                Intent intent = new Intent(context, ModifyBoundEmailActivity.class);
                intent.putExtra("contact", contact);
                if (!TextUtils.isEmpty(emailAddress) && emailAddress.endsWith(emailEnd)) {
                    intent.putExtra("email", emailAddress);
                } else {
                    intent.putExtra("email", emailEnd);
                }
                intent.putExtra("isBound", isBound);
                intent.putExtra("isSurportSMTP", supportSmtp);
                intent.putExtra("isSupportManual", supportManual);
                intent.putExtra("sendEmail", "");
                intent.putExtra("emailRoot", emailRoot);
                intent.putExtra("emailEnd", emailEnd);
                startActivityForResult(intent, 1);
            }
            @Override
            public void onManualSetClick() {
                // Set before launching so onActivityResult knows to fill the manual SMTP fields
                // rather than emailAddress.
                isManualSet = true;
                Intent intent = new Intent(context, ModifyBoundEmailActivity.class);
                intent.putExtra("contact", contact);
                intent.putExtra("email", manualEmailAddress);
                intent.putExtra("senderEmail", senderEmail);
                intent.putExtra("emailRoot", smtpServer);
                // The port goes out as an int under "smtpport", while the result brings it back as
                // a string under "mport_number".
                intent.putExtra("smtpport", Integer.parseInt(smtpPort));
                intent.putExtra("encrypt", encryptType);
                intent.putExtra("emailPwd", emailPassword);
                intent.putExtra("isBound", isBound);
                intent.putExtra("isSurportSMTP", supportSmtp);
                intent.putExtra("isSupportManual", supportManual);
                intent.putExtra("isManualSet", true);
                intent.putExtra("emailEnd", "");
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public int getPageId() {
        return 97;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1 answered with code 3 counts; any other answer leaves every field
        // unchanged and this screen open.
        if (requestCode == 1 && resultCode == 3)
            if (data != null) {
                isBound = true;
                data.getStringExtra("emailAddress");
                Bundle extras = data.getExtras();
                // SMTP support and the password are updated on both paths; the address and SMTP
                // fields depend on isManualSet.
                supportSmtp = extras.getBoolean("isSurportSMTP");
                emailPassword = extras.getString("emailPwd");
                if (!isManualSet){
                    emailAddress = extras.getString("emailAddress");
                }
                else {
                    manualEmailAddress = extras.getString("emailAddress");
                    smtpServer = extras.getString("msmtpAddress");
                    senderEmail = extras.getString("msender");
                    smtpPort = extras.getString("mport_number");
                    encryptType = extras.getInt("encryptType");
                }
                // Closes right after a successful edit so the caller receives the new values at
                // once.
                finishWithResult();
            }
    }

    /**
     * isManualSet and the password are always included; the manual path adds the SMTP fields and
     * repeats the address under "email". Result code 2 is sent whether or not anything was edited.
     */
    public void finishWithResult() {
        final Intent i = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isManualSet", isManualSet);
        bundle.putString("emailPwd", emailPassword);
        if (isManualSet){
            bundle.putString("emailAddress", manualEmailAddress);
            bundle.putString("msmtpAddress", smtpServer);
            bundle.putString("msender", senderEmail);
            bundle.putString("mport_number", smtpPort);
            bundle.putInt("encryptType", encryptType);
            bundle.putString("email", manualEmailAddress);
        } else {
            bundle.putString("emailAddress", emailAddress);
        }
        i.putExtras(bundle);
        setResult(2, i);
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithResult();
            handled = true;
        } else
            handled = super.onKeyDown(keyCode, event);

        return handled;
    }
}
