/*
 * Builds a centred vertical column of spinner, error text and refresh button, and switches between
 * two states: startLoading shows only the spinner, and setError shows only the text and the
 * button. Taps on the button go to the RefreshListener; with no listener set, a tap does nothing.
 */
package com.landalia.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;

/**
 * Covers the video area while connecting (a spinner) or after a failure (the error text and a
 * refresh button).
 */
public class MonitorLoadErrorView extends RelativeLayout {
    private final ProgressBar progressBar;
    private final TextView errorText;
    private final TextView refreshButton;
    private RefreshListener refreshListener;

    public MonitorLoadErrorView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        progressBar = new ProgressBar(context);
        content.addView(progressBar);
        errorText = new TextView(context);
        errorText.setTextColor(getResources().getColor(R.color.overlay_text));
        content.addView(errorText);
        refreshButton = new TextView(context);
        // Gives the button a resource id so it can be looked up with findViewById.
        refreshButton.setId(R.id.tx_monitor_refresh);
        refreshButton.setText(R.string.monitor_refresh);
        refreshButton.setTextColor(getResources().getColor(R.color.overlay_text));
        refreshButton.setBackgroundResource(R.drawable.button_bg);
        refreshButton.setGravity(Gravity.CENTER);
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        });
        content.addView(refreshButton);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(content, params);
        // Called last, after all children exist, so a new view starts with the spinner shown and
        // the text and button gone.
        startLoading();
    }

    public void setRefreshClickListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Changes only the children; the layout's own visibility stays as it was, unlike setError,
     * which also makes this view visible.
     */
    public void startLoading() {
        progressBar.setVisibility(VISIBLE);
        errorText.setVisibility(GONE);
        refreshButton.setVisibility(GONE);
    }

    public void setError(String message) {
        progressBar.setVisibility(GONE);
        errorText.setText(message);
        errorText.setVisibility(VISIBLE);
        refreshButton.setVisibility(VISIBLE);
        // Makes the cover visible even if a caller hid it earlier, so an error is shown whatever
        // the previous state.
        setVisibility(VISIBLE);
    }

    public interface RefreshListener {
        void onRefresh();
    }
}
