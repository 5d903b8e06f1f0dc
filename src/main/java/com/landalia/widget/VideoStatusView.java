/*
 * Places red text at the top right of a RelativeLayout parent, sized by orientation, and shows the
 * recording label only for state 2. Blinking is separate: nothing blinks until startBlink is
 * called.
 */
package com.landalia.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;

/**
 * The blinking sign in the upper right corner of the video while a local recording runs.
 * State 2 is recording; any other state shows nothing.
 */
public class VideoStatusView extends TextView {
    public static final int STATE_RECORDING = 2;

    public VideoStatusView(Context context, int orientation, int state) {
        super(context);
        setTextColor(getResources().getColor(R.color.record_red));
        setTextSize(orientation == Configuration.ORIENTATION_LANDSCAPE ? 18 : 14);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        setLayoutParams(params);
        setState(state);
    }

    public void setState(int state) {
        // Any state other than STATE_RECORDING clears the text, so the view keeps its place but
        // shows nothing.
        setText(state == STATE_RECORDING ? getResources().getString(R.string.monitor_recording) : "");
    }

    public void startBlink() {
        // Fades from opaque to clear in 500 ms, then REVERSE fades it back, repeating without end,
        // so one full blink takes one second.
        AlphaAnimation blink = new AlphaAnimation(1f, 0f);
        blink.setDuration(500);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        startAnimation(blink);
    }
}
