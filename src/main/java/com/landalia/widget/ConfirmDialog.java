/*
 * Inflates a one-button layout in the CoreDialog style and exposes setters for its message,
 * alignment, button label and click listener. setContent is another name for setContentText. The
 * views are looked up once in the constructor, and every setter writes to them directly.
 */
package com.landalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.soldedex.R;

/**
 * A message with one button; the button dismisses the dialog, then calls its listener.
 */
public class ConfirmDialog extends Dialog {

    private final TextView contentText;
    private final TextView button;
    private View.OnClickListener buttonListener;

    public ConfirmDialog(Context context) {
        super(context, R.style.CoreDialog);
        setContentView(R.layout.dialog_confirm);
        contentText = (TextView) findViewById(R.id.tv_confirm_content);
        button = (TextView) findViewById(R.id.tv_confirm_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the listener can open another dialog or leave the screen
                // while this one is already closed. With no listener, the button only closes the
                // dialog.
                dismiss();
                if (buttonListener != null) {
                    buttonListener.onClick(v);
                }
            }
        });
    }

    public void setContentText(String text) {
        contentText.setText(text);
    }

    public void setContent(String text) {
        setContentText(text);
    }

    public void setContentGravity(int gravity) {
        contentText.setGravity(gravity);
    }

    public void setButtonText(String text) {
        button.setText(text);
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        buttonListener = listener;
    }
}
