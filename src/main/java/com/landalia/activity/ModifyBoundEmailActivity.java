package com.landalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.soldedex.R;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;

/**
 * Edits the alarm e-mail of a device: the address and its password, and for a manual setup the SMTP
 * server, sender, port and encryption. Saving returns result code 3 with the values.
 */
public class ModifyBoundEmailActivity extends BaseActivity {

    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText smtpEdit;
    private EditText senderEdit;
    private EditText portEdit;
    private Spinner encryptSpinner;
    private boolean isManualSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_bound_email);
        Intent intent = getIntent();
        isManualSet = intent.getBooleanExtra("isManualSet", false);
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
            int port = intent.getIntExtra("smtpport", 0);
            if (port > 0) {
                portEdit.setText(String.valueOf(port));
            }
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
    }

    private void save() {
        String email = emailEdit.getText().toString().trim();
        if (!CommonUtils.isEmail(email)) {
            ToastUtil.show(this, R.string.g4_email_format_error);
            return;
        }
        Intent data = new Intent();
        data.putExtra("isSurportSMTP", getIntent().getBooleanExtra("isSurportSMTP", false));
        data.putExtra("emailPwd", passwordEdit.getText().toString());
        data.putExtra("emailAddress", email);
        if (isManualSet) {
            String port = portEdit.getText().toString().trim();
            data.putExtra("msmtpAddress", smtpEdit.getText().toString().trim());
            data.putExtra("msender", senderEdit.getText().toString().trim());
            data.putExtra("mport_number", port.isEmpty() ? "0" : port);
            data.putExtra("encryptType", encryptSpinner.getSelectedItemPosition());
        }
        setResult(3, data);
        finish();
    }

    @Override
    public int getPageId() {
        return 14;
    }
}
