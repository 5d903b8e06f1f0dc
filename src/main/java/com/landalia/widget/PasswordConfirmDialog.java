/*
 * Shows a dialog that asks for a password under a title built from two strings. The constructor
 * only stores its arguments; the views are bound and filled in onCreate, which Dialog runs on the
 * first show. The first button passes the raw typed text and titleSuffix to the listener without
 * closing the dialog, and the second button only dismisses.
 */
package com.landalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soldedex.R;

public class PasswordConfirmDialog extends Dialog implements View.OnClickListener {

    private OnPasswordConfirmListener listener;
    private TextView titleText;
    private EditText input;
    private TextView button1Text;
    private TextView button2Text;
    private String titlePrefix;
    private String titleSuffix;
    private String hintText;

    /**
     * The title is titlePrefix followed by titleSuffix, for example "Device " + "123" gives
     * "Device 123". titleSuffix is passed back with the typed text on confirm.
     */
    public PasswordConfirmDialog(Context ctx, String titlePrefix, String titleSuffix, String hint, OnPasswordConfirmListener listener) {
        super(ctx, R.style.CustomnewInputDialog);
        this.titlePrefix = titlePrefix;
        this.titleSuffix = titleSuffix;
        // listener is called without a null check, so it must not be null when the first button is
        // tapped.
        this.listener = listener;
        hintText = hint;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_myinputpass);
        bindViews();
        populate();
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.title_text);
        input = (EditText) findViewById(R.id.input1);
        button1Text = (TextView) findViewById(R.id.button1_text);
        button2Text = (TextView) findViewById(R.id.button2_text);
        button1Text.setOnClickListener(this);
        button2Text.setOnClickListener(this);
    }

    private void populate() {
        titleText.setText(titlePrefix + titleSuffix);
        input.setHint(hintText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1_text:

                // The text is not trimmed, so leading or trailing spaces reach the listener, and
                // an empty field passes an empty string.
                String text = input.getText().toString();

                listener.onConfirm(text, titleSuffix);
                break;
            case R.id.button2_text:
                dismiss();
                break;
        }
    }

    public interface OnPasswordConfirmListener {
        void onConfirm(String password, String titleSuffix);
    }

}
