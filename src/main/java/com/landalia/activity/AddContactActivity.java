/*
 * Checks a typed device id and password, then builds a Contact with the encrypted password, the
 * signed-in account and the current time. It stores the Contact in ContactCache and pushes it to
 * the cloud through DeviceSyncUploader. Two broadcasts tell other screens, such as the home list,
 * to reload, and the page closes.
 */
package com.landalia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.soldedex.R;
import com.landalia.data.Contact;
import com.landalia.devicesync.DeviceSyncUploader;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.util.ToastUtil;
import com.p2p.core.P2PManager;

/**
 * Adds a camera that is already online by its id and password. The new device is kept in the
 * device list and uploaded to the account's device list in the cloud.
 */
public class AddContactActivity extends BaseActivity implements View.OnClickListener {

    private EditText idEdit;
    private EditText pwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        ImageView backButton = (ImageView) findViewById(R.id.back_btn);
        idEdit = (EditText) findViewById(R.id.et_device_id);
        pwdEdit = (EditText) findViewById(R.id.et_device_pwd);
        Button saveButton = (Button) findViewById(R.id.bt_save);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.bt_save:
                addDevice();
                break;
        }
    }

    private void addDevice() {
        // Both fields are trimmed, so spaces alone count as empty.
        String deviceId = idEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(deviceId)) {
            ToastUtil.show(this, R.string.input_device_id);
        } else if (TextUtils.isEmpty(pwd)) {
            ToastUtil.show(this, R.string.input_pwd);
        } else if (ContactCache.getInstance().getContact(deviceId) != null) {
            ToastUtil.show(this, R.string.device_already_added);
        } else {
            Contact contact = new Contact();
            contact.contactId = deviceId;
            // The id serves as the name until the device is renamed.
            contact.contactName = deviceId;
            contact.userPassword = pwd;
            // Both the plain and the encrypted password are kept, as the live view's password
            // dialog also does.
            contact.contactPassword = P2PManager.getInstance().encryptPassword(pwd);
            contact.activeUser = AppConstants.accountId;
            contact.source = AppConstants.DEFAULT_SOURCE;
            // The modify time is in whole seconds: 12,345,678 ms becomes "12345".
            contact.setModifyTime(String.valueOf(System.currentTimeMillis() / 1000));
            ContactCache.getInstance().addContact(contact);
            DeviceSyncUploader.getInstance().pushNewDevice(contact);
            // MainActivity reloads its list on either of these actions.
            Intent intent = new Intent("com.soldedex.ADD_CONTACT_SUCCESS");
            intent.putExtra("contact", contact);
            sendBroadcast(intent);
            Intent refresh = new Intent("com.soldedex.refresh.contants");
            refresh.putExtra("contact", contact);
            sendBroadcast(refresh);
            ToastUtil.show(this, R.string.add_success);
            finish();
        }
    }

    @Override
    public int getPageId() {
        return 100;
    }
}
