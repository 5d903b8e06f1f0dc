/*
 * Shows a password entry dialog whose views are bound in onCreate, which Dialog runs on the first
 * show or create. initViews reads mode and deviceId only once, so setMode and setDeviceId must be
 * called before that point. configure uses the views, so it must be called after it. OK hides the
 * soft keyboard and passes the device id and trimmed password to the listener but leaves the
 * dialog open. Cancel hides the keyboard, notifies the listener and dismisses.
 */
package com.landalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.util.CommonUtils;

public class PasswordDialog extends Dialog {

    private EditText input;
    private TextView cancelButton;
    private TextView okButton;
    private OnPasswordListener listener;
    private TextView titleText;
    private TextView deviceIdText;
    private String deviceId = "";
    public int mode = 0 ; // 1 --> 显示设备ID

    public PasswordDialog(Context context) {
        super(context, R.style.CustomnewInputDialog);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input_password);
        initViews();

    }

    public void setMode(int mode){this.mode = mode;}

    public void initViews() {
        input = (EditText) findViewById(R.id.et_pwd);
        cancelButton = (TextView) findViewById(R.id.tx_cancel);
        okButton = (TextView) findViewById(R.id.tx_ok);
        titleText = (TextView) findViewById(R.id.et_title);
        deviceIdText = (TextView) findViewById(R.id.tx_device_id);
        // deviceId defaults to the empty string, which gives "ID: " when setDeviceId was never
        // called.
        deviceIdText.setText("ID: " + deviceId);
        // Any mode other than 1 hides the id line.
        if(mode == 1){
            deviceIdText.setVisibility(View.VISIBLE);
        }else {
            deviceIdText.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.hideSoftInput(input);
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.hideSoftInput(input);
                if (listener != null) {
                    String password = input.getText().toString().trim();
                    // The password is trimmed; deviceId is the value from setDeviceId, or empty.
                    listener.onConfirm(deviceId, password);
                }
            }

        });
    }

    public void configure(String title, String inputText, String inputHint,
                          int inputLimits, String okText, String cancelText,int inputType) {
        // Each argument is optional: 0 for inputType or inputLimits, and null for the strings,
        // leave the current setting in place.
        if(inputType != 0) {
            input.setInputType(inputType);
        }
        if (title != null) {
            titleText.setText(title);
        }
        // A new limit replaces any filters already on the field.
        if (inputLimits > 0) {
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(inputLimits)});
        }
        if (inputText != null) {
            // With a limit, the prefill is cut to inputLimits characters; "123456789" with limit 6
            // becomes "123456". The cursor goes to its end.
            String t = inputLimits > 0 ? inputText.substring(0, Math.min(inputLimits, inputText.length())) : inputText;
            input.setText(t);
            input.setSelection(t.length());
        }
        // The hint is set even when prefilled text is shown, and it stays hidden until the field
        // is cleared.
        if (inputHint != null) {
            input.setHint(inputHint);
        }
        if (okText != null) {
            okButton.setText(okText);
        }
        if (cancelText != null) {
            cancelButton.setText(cancelText);
        }
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setListener(OnPasswordListener listener) {
        this.listener = listener;
    }

    public interface OnPasswordListener {
        void onConfirm(String deviceId, String password);

        void onCancel();
    }
}
