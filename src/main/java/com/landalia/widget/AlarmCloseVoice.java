package com.landalia.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.soldedex.R;

/**
 * The siren control inside the alarm dialog. State 0: the siren sounds and a tap asks to silence
 * it; 1: silencing is under way; 2: silenced (or no siren to silence).
 */
public class AlarmCloseVoice extends TextView {
    public static final int STATE_SOUNDING = 0;
    public static final int STATE_CLOSING = 1;
    private final String contactId;
    private int state = STATE_SOUNDING;
    private CloseListener closeListener;

    public AlarmCloseVoice(Context context, String contactId) {
        super(context);
        this.contactId = contactId;
        setGravity(Gravity.CENTER);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view does not know the alarm's type, so it reports 0.
                if (closeListener != null) {
                    closeListener.onCloseClick(AlarmCloseVoice.this.contactId, 0);
                }
            }
        });
        refreshState();
    }

    public void setState(int state) {
        this.state = state;
        refreshState();
    }

    public void refreshState() {
        if (state == STATE_SOUNDING) {
            setText(R.string.alarm_close_voice);
            setBackgroundResource(R.drawable.button_bg);
            setEnabled(true);
        } else if (state == STATE_CLOSING) {
            setText(R.string.alarm_closing_voice);
            setBackgroundResource(R.drawable.button_disabled_bg);
            setEnabled(false);
        } else {
            setText(R.string.alarm_voice_closed);
            setBackgroundResource(R.drawable.button_disabled_bg);
            setEnabled(false);
        }
    }

    public void setcloseClickListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public interface CloseListener {
        void onCloseClick(String callId, int alarmType);
    }
}
