/*
 * Switches one layout between two panes. One is a loading pane with a message and an optional
 * timeout; the other is a prompt pane with a title, content and up to three buttons. The plain
 * constructor keeps the layout's initial pane, the five-argument constructor fills and shows the
 * prompt pane, and showAlarm reuses that pane for an alarm with an id, an optional clear button
 * and a siren view. Clicks go to the AlarmListener once an alarm id is set and to the default
 * dismiss and ConfirmListener otherwise. show arms the timeout and dismiss disarms it.
 */
package com.landalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldedex.R;

/**
 * A spinner with a message, with an optional timeout; built with a title, content and button
 * texts it is a two-button confirm dialog; showAlarm turns it into the alarm prompt.
 */
public class LoadingDialog extends Dialog {

    public interface TimeoutListener {
        void onTimeout();
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface AlarmListener {
        void onConfirm(String alarmId, boolean isAlarm, Dialog dialog);

        void onVoiceClose(String callId, AlarmCloseVoice alarmCloseVoice);

        void onClear(String alarmId, boolean isAlarm, Dialog dialog);

        void onCancel(String alarmId, boolean isAlarm, Dialog dialog);
    }

    /**
     * Its onCancel does nothing by default, so it can stand wherever a
     * DialogInterface.OnCancelListener is expected without writing a body.
     */
    public interface OnCancelListener extends DialogInterface.OnCancelListener {
        @Override
        default void onCancel(DialogInterface dialog) {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView messageText;
    private final View loadingLayout;
    private final View promptLayout;
    private final TextView titleText;
    private final TextView contentText;
    private final TextView confirmButton;
    private final TextView cancelButton;
    private final TextView neutralButton;
    private final FrameLayout alarmVoiceLayout;

    /**
     * Milliseconds until the dialog dismisses itself and calls timeoutListener; show starts no
     * countdown when this is zero or less.
     */
    private long timeout;
    private TimeoutListener timeoutListener;
    private ConfirmListener confirmListener;
    private AlarmListener alarmListener;
    private String alarmId;

    /**
     * Runs on the main-looper handler. startTimeout and dismiss both remove it first, so only one
     * run is ever pending.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
            if (timeoutListener != null) {
                timeoutListener.onTimeout();
            }
        }
    };

    public LoadingDialog(Context context) {
        super(context, R.style.CoreDialog);
        setContentView(R.layout.dialog_loading);
        messageText = (TextView) findViewById(R.id.tv_loading_message);
        loadingLayout = findViewById(R.id.ll_loading);
        promptLayout = findViewById(R.id.ll_prompt);
        titleText = (TextView) findViewById(R.id.tv_prompt_title);
        contentText = (TextView) findViewById(R.id.tv_prompt_content);
        confirmButton = (TextView) findViewById(R.id.tv_prompt_confirm);
        cancelButton = (TextView) findViewById(R.id.tv_prompt_cancel);
        neutralButton = (TextView) findViewById(R.id.tv_prompt_neutral);
        alarmVoiceLayout = (FrameLayout) findViewById(R.id.fl_alarm_voice);
        // A tap outside the window does not close the dialog; only its buttons and the platform's
        // own cancel paths do.
        setCanceledOnTouchOutside(false);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In alarm mode the listener decides the outcome and gets the dialog to close
                // itself; nothing is dismissed here.
                if (alarmListener != null && alarmId != null) {
                    alarmListener.onCancel(alarmId, true, LoadingDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same split as cancel: in alarm mode only the listener is called. Otherwise the
                // dialog closes before ConfirmListener runs.
                if (alarmListener != null && alarmId != null) {
                    alarmListener.onConfirm(alarmId, true, LoadingDialog.this);
                } else {
                    dismiss();
                    if (confirmListener != null) {
                        confirmListener.onConfirm();
                    }
                }
            }
        });
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear button does nothing without an AlarmListener. Unlike the other two
                // buttons, it calls the listener even when alarmId is null.
                if (alarmListener != null) {
                    alarmListener.onClear(alarmId, true, LoadingDialog.this);
                }
            }
        });
    }

    public LoadingDialog(Context context, String title, String content, String confirmText, String cancelText) {
        this(context);
        titleText.setText(title);
        contentText.setText(content);
        // An empty or null button text keeps the layout's default label.
        if (!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }
        loadingLayout.setVisibility(View.GONE);
        promptLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 2: a spinner showing the title given to the constructor as its text.
     */
    public void setType(int type) {
        // Any other type leaves the dialog unchanged. Type 2 copies the prompt title into the
        // spinner message and swaps back to the loading pane.
        if (type == 2) {
            messageText.setText(titleText.getText());
            messageText.setVisibility(View.VISIBLE);
            promptLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setMessage(String message) {
        messageText.setText(message);
        // The message feeds both panes: the spinner text, which is hidden when empty, and the
        // prompt content, which showAlarm later displays.
        messageText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        contentText.setText(message);
    }

    public void setTimeout(long ms) {
        timeout = ms;
        // On a showing dialog, the countdown restarts from now; otherwise show starts it. Here a
        // value of 0 still posts the runnable with no delay, so the dialog closes at once.
        if (isShowing()) {
            startTimeout();
        }
    }

    public void setTimeoutListener(TimeoutListener listener) {
        timeoutListener = listener;
    }

    public void setOnTimeoutListener(TimeoutListener listener) {
        setTimeoutListener(listener);
    }

    public void setOnConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }

    public void setAlarmListener(AlarmListener listener) {
        alarmListener = listener;
    }

    public void setPositiveText(int resId) {
        confirmButton.setText(resId);
    }

    public void setNegativeText(int resId) {
        cancelButton.setText(resId);
    }

    public void setNeutralText(int resId) {
        neutralButton.setText(resId);
    }

    /**
     * Shows the alarm prompt: the message set before, check/cancel buttons, the clear button
     * only when the device supports deleting the alarm id, and the siren view when given.
     */
    public void showAlarm(boolean supportDelete, String alarmId, AlarmCloseVoice voiceView) {
        // Once set, the id sends confirm and cancel clicks to the AlarmListener; without a
        // listener, the buttons keep their default behaviour.
        this.alarmId = alarmId;
        titleText.setVisibility(View.GONE);
        neutralButton.setVisibility(supportDelete ? View.VISIBLE : View.GONE);
        // Earlier siren views are cleared on each call. A view still attached elsewhere is
        // detached first, because addView throws for a child that already has a parent.
        alarmVoiceLayout.removeAllViews();
        if (voiceView != null) {
            if (voiceView.getParent() != null) {
                ((ViewGroup) voiceView.getParent()).removeView(voiceView);
            }
            alarmVoiceLayout.addView(voiceView);
        }
        loadingLayout.setVisibility(View.GONE);
        promptLayout.setVisibility(View.VISIBLE);
        show();
    }

    public void showConfirmDialog() {
        show();
    }

    @Override
    public void show() {
        // The timeout counts from each show, so calling show again restarts it.
        super.show();
        if (timeout > 0) {
            startTimeout();
        }
    }

    private void startTimeout() {
        // Removing first keeps a single pending timeout, so restarts never stack.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, timeout);
    }

    public void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void dismiss() {
        // Cancelling first keeps a pending timeout from dismissing again and calling onTimeout
        // after the dialog has already closed.
        cancelTimeout();
        super.dismiss();
    }

    /**
     * showLoading and the methods after it are further names that forward to show, isShowing or
     * dismiss.
     */
    public void showLoading() {
        show();
    }

    public void showDialog() {
        show();
    }

    public boolean isLoading() {
        return isShowing();
    }

    public boolean isShowingDialog() {
        return isShowing();
    }

    public void dismissLoading() {
        dismiss();
    }

    public void dismissDialog() {
        dismiss();
    }

    public void stopLoading() {
        dismiss();
    }
}
