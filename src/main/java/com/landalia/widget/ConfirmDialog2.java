/*
 * Inflates a two-button layout in the CoreDialog style and finds its title, message and button
 * views once. Each button calls its stored listener and then dismisses the dialog. Setting a title
 * or a message also makes that view visible. The extra setter names for content and listeners each
 * forward to one implementation, and the three-argument constructor only recolours the buttons.
 */
package com.landalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.soldedex.R;

/**
 * A title or message with confirm and cancel buttons; each button calls its listener, then
 * dismisses the dialog.
 */
public class ConfirmDialog2 extends Dialog {

    private final TextView titleText;
    private final TextView contentText;
    private final TextView confirmButton;
    private final TextView cancelButton;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public ConfirmDialog2(Context context) {
        super(context, R.style.CoreDialog);
        setContentView(R.layout.dialog_confirm2);
        titleText = (TextView) findViewById(R.id.tv_confirm2_title);
        contentText = (TextView) findViewById(R.id.tv_confirm2_content);
        confirmButton = (TextView) findViewById(R.id.tv_confirm2_confirm);
        cancelButton = (TextView) findViewById(R.id.tv_confirm2_cancel);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs while the dialog is still showing, and the dialog then closes
                // whatever the listener did. With a null listener, the button only closes the
                // dialog.
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
                dismiss();
            }
        });
    }

    /**
     * Both ids are colour resources read as ColorStateLists, so selector resources give separate
     * pressed and disabled colours.
     */
    public ConfirmDialog2(Context context, int confirmColorRes, int cancelColorRes) {
        this(context);
        confirmButton.setTextColor(context.getResources().getColorStateList(confirmColorRes));
        cancelButton.setTextColor(context.getResources().getColorStateList(cancelColorRes));
    }

    /**
     * Overriding both forms of setTitle sends Dialog's title calls to the layout's title view
     * instead of the window title. The resource form resolves its string through the dialog's
     * context.
     */
    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
        // Each call makes the title visible, and no method here hides it again.
        titleText.setVisibility(View.VISIBLE);
    }

    /**
     * Like the title, the message view is made visible on every call, even for an empty string.
     */
    public void setContent(String text) {
        contentText.setText(text);
        contentText.setVisibility(View.VISIBLE);
    }

    public void setContentText(String text) {
        setContent(text);
    }

    public void setMessage(String text) {
        setContent(text);
    }

    public void setContentGravity(int gravity) {
        contentText.setGravity(gravity);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setOnConfirmClickListener(View.OnClickListener listener) {
        setConfirmListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        setCancelListener(listener);
    }
}
