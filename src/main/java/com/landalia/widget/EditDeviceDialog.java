/*
 * Shows a dialog for renaming or deleting one Contact, prefilled with its name and with its id
 * after the device_id label. A TextWatcher on the name field turns the save button blue and
 * clickable only while the trimmed text is non-empty and differs from the contact's current name.
 * Both buttons report to an OnEditListener set through setListener. Saving passes the trimmed new
 * name and leaves the dialog open, while deleting closes the dialog before telling the listener.
 */
package com.landalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.data.Contact;

public class EditDeviceDialog extends Dialog implements View.OnClickListener {
    Contact deviceInfo;
    EditText nameInput;
    RelativeLayout editButton;
    RelativeLayout deleteButton;
    TextView deviceIdText;
    private Context context ;
    private OnEditListener listener;

    public EditDeviceDialog(Context context, Contact c) {
        super(context, R.style.CustomnewInputDialog);
        this.context = context;
        this.deviceInfo = c;
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_edit);
        nameInput = (EditText) findViewById(R.id.et_name);
        editButton = (RelativeLayout) findViewById(R.id.rl_edit);
        deleteButton = (RelativeLayout) findViewById(R.id.rl_delete);
        deviceIdText = (TextView) findViewById(R.id.tx_deviceId);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // Saving starts disabled; only the watcher below can enable it, after the user changes the
        // text.
        editButton.setClickable(false);
        if (deviceInfo != null) {
            // The prefill is set before the watcher is attached in the next step, so it does not
            // run the check and the save button stays disabled.
            nameInput.setText(deviceInfo.contactName);
            deviceIdText.setText(context.getResources().getString(R.string.device_id) + ":" + deviceInfo.contactId);
        }
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: with the name "Door", typing " Door " trims to "Door", which equals the
                // name and keeps save gray, while "Door 2" enables it. Clearing the field also
                // disables it.
                String text = nameInput.getText().toString().trim();
                if (!TextUtils.isEmpty(text) && !text.equals(deviceInfo.contactName)) {
                    editButton.setBackgroundResource(R.drawable.bg_blue_right_round);
                    editButton.setClickable(true);
                } else {
                    editButton.setBackgroundResource(R.drawable.bg_gray_right_round);
                    editButton.setClickable(false);
                }
            }
        });
    }

    public void setListener(OnEditListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_edit:
                String name = nameInput.getText().toString().trim();
                if (listener != null) {
                    // The listener gets the trimmed name; the dialog is not dismissed here, so
                    // closing after a save is left to the caller.
                    listener.onSave(deviceInfo, name);
                }
                break;
            case R.id.rl_delete:
                // The dialog closes before onDelete runs, and it closes even when no listener is
                // set.
                dismiss();
                if (listener != null) {
                    listener.onDelete(deviceInfo);
                }
                break;
        }
    }

    public interface OnEditListener {
        void onDelete(Contact c);

        void onSave(Contact c, String newName);
    }
}
