/*
 * Shows the mobile-data note and hides it SHOW_MS later through a posted task.
 */
package com.landalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.soldedex.R;

/**
 * A note that video uses mobile data; shown for a few seconds.
 */
public class MobileFlowTipView extends TextView {
    private static final long SHOW_MS = 3000;
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public MobileFlowTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showTip() {
        setText(R.string.mobile_flow_tip);
        setVisibility(VISIBLE);
        // Cancelling the pending hide first makes each showTip restart the full three-second
        // window, instead of an earlier call hiding the note early.
        removeCallbacks(hideTask);
        postDelayed(hideTask, SHOW_MS);
    }
}
