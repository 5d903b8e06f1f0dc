/*
 * Prefills the form from the starting intent's extras and shows the manual SMTP fields only when
 * isManualSet is true. save checks the address, stores the values in an Intent kept in bound and
 * sends them to the device through the P2P manager. The receiver registered in onCreate then
 * closes the screen with that Intent when the device reports success, or shows a toast when the
 * device password is wrong. While no success answer arrives, the screen stays open and nothing is
 * returned.
 */
package com.landalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.soldedex.R;
import com.landalia.data.Contact;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.p2p.core.P2PManager;

/**
 * Edits the alarm e-mail of a device: the address and its password, and for a manual setup the SMTP
 * server, sender, port and encryption (a provider's SMTP server comes as emailRoot). Saving binds them
 * to the device (extra contact) and returns result code 3 with the values once the device accepts.
 */
public class ModifyBoundEmailActivity extends BaseActivity {

    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText smtpEdit;
    private EditText senderEdit;
    private EditText portEdit;
    private Spinner encryptSpinner;
    /**
     * Chooses whether the manual fields are shown, and whether the SMTP server and port sent come
     * from the form or are emailRoot and 0.
     */
    private boolean isManualSet;
    private Contact contact;
    /** The values returned once the device accepts them. */
    private Intent bound;

    /** The device's answers to the binding: accepted (result 0), or a wrong device password (ack 9999). */
    private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!contact.contactId.equals(intent.getStringExtra("deviceId"))) {
                return;
            }
            int result = intent.getIntExtra("result", -1);
            // The ACK action only reports delivery problems; any ACK result other than 9999 is
            // ignored.
            if ("com.soldedex.ACK_RET_SET_ALARM_EMAIL".equals(intent.getAction())) {
                if (result == 9999) {
                    ToastUtil.show(context, R.string.password_error);
                }
            } else if (result == 0 && bound != null) {
                ModifyBoundEmailActivity.this.setResult(3, bound);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_bound_email);
        Intent intent = getIntent();
        isManualSet = intent.getBooleanExtra("isManualSet", false);
        contact = (Contact) intent.getSerializableExtra("contact");
        emailEdit = (EditText) findViewById(R.id.et_email);
        passwordEdit = (EditText) findViewById(R.id.et_email_pwd);
        smtpEdit = (EditText) findViewById(R.id.et_smtp);
        senderEdit = (EditText) findViewById(R.id.et_sender);
        portEdit = (EditText) findViewById(R.id.et_port);
        encryptSpinner = (Spinner) findViewById(R.id.sp_encrypt);

        emailEdit.setText(intent.getStringExtra("email"));
        passwordEdit.setText(intent.getStringExtra("emailPwd"));
        if (isManualSet) {
            findViewById(R.id.ll_manual).setVisibility(View.VISIBLE);
            smtpEdit.setText(intent.getStringExtra("emailRoot"));
            senderEdit.setText(intent.getStringExtra("senderEmail"));
            // A port of 0 or less, which is also the default when the extra is missing, leaves the
            // field empty.
            int port = intent.getIntExtra("smtpport", 0);
            if (port > 0) {
                portEdit.setText(String.valueOf(port));
            }
            // The stored encryption value is used directly as the spinner position, and save sends
            // the selected position back the same way.
            encryptSpinner.setSelection(intent.getIntExtra("encrypt", 0));
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        IntentFilter filter = new IntentFilter("com.soldedex.RET_SET_ALARM_EMAIL");
        filter.addAction("com.soldedex.ACK_RET_SET_ALARM_EMAIL");
        registerReceiver(bindReceiver, filter);
    }

    private void save() {
        String email = emailEdit.getText().toString().trim();
        // A malformed address stops the save before anything is sent or kept.
        if (!CommonUtils.isEmail(email)) {
            ToastUtil.show(this, R.string.email_format_error);
            return;
        }
        Intent data = new Intent();
        // The SMTP-support flag is passed through from the starting intent unchanged.
        data.putExtra("isSurportSMTP", getIntent().getBooleanExtra("isSurportSMTP", false));
        data.putExtra("emailPwd", passwordEdit.getText().toString());
        data.putExtra("emailAddress", email);
        if (isManualSet) {
            String port = portEdit.getText().toString().trim();
            data.putExtra("msmtpAddress", smtpEdit.getText().toString().trim());
            data.putExtra("msender", senderEdit.getText().toString().trim());
            // An empty port becomes "0", so the parse below gets a number, and the device is sent
            // port 0.
            data.putExtra("mport_number", port.isEmpty() ? "0" : port);
            data.putExtra("encryptType", encryptSpinner.getSelectedItemPosition());
        }
        // Kept before sending so the success broadcast can return it; a second save replaces it.
        bound = data;
        // Without manual setup the provider's server from emailRoot is sent with port 0; msender
        // and encryptType are then absent, so the sender sent is null and the encryption is 0.
        String smtp = isManualSet ? data.getStringExtra("msmtpAddress") : getIntent().getStringExtra("emailRoot");
        String port = isManualSet ? data.getStringExtra("mport_number") : "0";
        P2PManager.getInstance().setAlarmEmail(contact.contactId, contact.getPassword(), email,
                data.getStringExtra("emailPwd"), smtp, data.getStringExtra("msender"), Integer.parseInt(port),
                data.getIntExtra("encryptType", 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is released here, so answers arriving after the
        // screen closes are no longer handled.
        unregisterReceiver(bindReceiver);
    }

    @Override
    public int getPageId() {
        return 14;
    }
}
