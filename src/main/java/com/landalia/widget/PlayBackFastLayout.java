/*
 * Shows a centred label on a rounded background: the fast-play text alone until setFastTime is
 * called, then that text plus a minutes:seconds position.
 */
package com.landalia.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;

import java.util.Locale;

/**
 * The fast-play sign in the middle of the playback: the fast-forward mark and the position.
 */
public class PlayBackFastLayout extends RelativeLayout {
    private final TextView timeText;

    public PlayBackFastLayout(Context context) {
        super(context);
        setBackgroundResource(R.drawable.overlay_round);
        timeText = new TextView(context);
        timeText.setGravity(Gravity.CENTER);
        timeText.setTextColor(getResources().getColor(R.color.overlay_text));
        // Starts with the label alone, so the sign shows text before any position arrives.
        timeText.setText(R.string.playback_fast);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(timeText, params);
    }

    /**
     * @param seconds position in the file
     */
    public void setFastTime(int seconds) {
        // Minutes are not wrapped into hours: 125 gives "02:05" and 3725 gives "62:05".
        timeText.setText(getResources().getString(R.string.playback_fast) + " "
                + String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }
}
