/*
 * The constructor inflates a frame with a title and a content slot; callers then set the title
 * text and swap in a body view.
 */
package com.landalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldedex.R;

/**
 * A titled prompt whose body is a layout given by the caller; a tap outside closes it.
 */
public class ResetPromptDialog extends Dialog {

    private TextView titleText;
    private FrameLayout contentLayout;

    public ResetPromptDialog(Context context) {
        super(context, R.style.CoreDialog);
        setContentView(R.layout.dialog_reset_prompt_frame);
        // These lookups must come after setContentView, which creates the views they find.
        titleText = (TextView) findViewById(R.id.tx_title);
        contentLayout = (FrameLayout) findViewById(R.id.fl_content);
        setCanceledOnTouchOutside(true);
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setContentLayout(View view) {
        // Clearing first makes each call replace the body instead of stacking views.
        contentLayout.removeAllViews();
        contentLayout.addView(view);
    }
}
