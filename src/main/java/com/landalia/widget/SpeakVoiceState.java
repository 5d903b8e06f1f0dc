/*
 * Builds the talking sign in code: centered text on the rounded overlay background, larger in
 * landscape, placed in the middle of a RelativeLayout parent.
 */
package com.landalia.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;

/**
 * The "talking" sign in the middle of the video while the talk button is held.
 */
public class SpeakVoiceState extends TextView {

    public SpeakVoiceState(Context context, int orientation) {
        super(context);
        setText(R.string.monitor_speaking);
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.overlay_text));
        setBackgroundResource(R.drawable.overlay_round);
        // setTextSize takes scaled pixels: 20 sp in landscape, 16 sp otherwise.
        setTextSize(orientation == Configuration.ORIENTATION_LANDSCAPE ? 20 : 16);
        // These params center the view only when its parent is a RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
    }
}
