/*
 * Builds, in code, a bottom-left column whose menu button toggles a list of five mode buttons
 * above it. Choosing a mode stores it, marks it as selected, closes the list and tells the
 * listener, the same PanClickListener type PanFunctionView uses. resetModes returns to mode 4 and,
 * for a contact without pan control, hides every other mode; the list starts closed.
 */
package com.landalia.widget.control;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.data.Contact;

/**
 * The panorama view-mode menu: a button that opens the list of modes. Choosing mode id i reports
 * (i, 0) to the listener and closes the list. Devices without pan control offer only the whole
 * sphere (id 4).
 */
public class PanDisplayView extends LinearLayout {
    /**
     * The index in this array is the mode id passed to the listener, so reordering it changes what
     * each id means.
     */
    private static final int[] MODE_NAMES = {R.string.pan_mode_quarter, R.string.pan_mode_2plane,
            R.string.pan_mode_navmix, R.string.pan_mode_cylinder, R.string.pan_mode_navsphere};
    /**
     * Index 4, the last entry of MODE_NAMES.
     */
    private static final int DEFAULT_MODE = 4;
    private final Contact contact;
    private final LinearLayout modeList;
    private final TextView[] modeViews = new TextView[MODE_NAMES.length];
    /**
     * Not shown on the buttons until refreshState or resetModes runs.
     */
    private int selectedMode = DEFAULT_MODE;
    private PanFunctionView.PanClickListener listener;

    public PanDisplayView(Context context, Contact contact) {
        super(context);
        this.contact = contact;
        setOrientation(VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setLayoutParams(params);
        TextView menuButton = newButton(context, R.string.pan_mode);
        menuButton.setId(R.id.tx_pan_mode);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // modeList is assigned further down; this listener reads it only on a tap, after
                // the constructor has finished.
                modeList.setVisibility(modeList.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        modeList = new LinearLayout(context);
        modeList.setOrientation(VERTICAL);
        for (int i = 0; i < MODE_NAMES.length; i++) {
            // A final copy of the loop index, captured by the click listener as this button's mode
            // id.
            final int id = i;
            modeViews[i] = newButton(context, MODE_NAMES[i]);
            modeViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedMode = id;
                    refreshState();
                    collapseMenu();
                    if (listener != null) {
                        listener.onPanClick(v, id, 0);
                    }
                }
            });
            modeList.addView(modeViews[i]);
        }
        // The list goes in before the button, so in the vertical column it opens above the button
        // at the bottom edge.
        addView(modeList);
        addView(menuButton);
        collapseMenu();
    }

    private TextView newButton(Context context, int text) {
        TextView button = new TextView(context);
        button.setText(text);
        // A color state list, so the text color follows view states such as the selected flag set
        // by refreshState.
        button.setTextColor(getResources().getColorStateList(R.color.mode_text));
        button.setBackgroundResource(R.drawable.overlay_round);
        return button;
    }

    public void setOnMonitorPanClickListner(PanFunctionView.PanClickListener listener) {
        this.listener = listener;
    }

    /**
     * Back to the default mode, with only the modes this device supports on offer.
     */
    public void resetModes() {
        selectedMode = DEFAULT_MODE;
        for (int i = 0; i < modeViews.length; i++) {
            // The default mode stays visible either way, so at least one choice is always on
            // offer.
            modeViews[i].setVisibility(contact.isPanControlSupported() || i == DEFAULT_MODE ? VISIBLE : GONE);
        }
        refreshState();
    }

    public void collapseMenu() {
        modeList.setVisibility(GONE);
    }

    /**
     * Marks the chosen mode.
     */
    public void refreshState() {
        for (int i = 0; i < modeViews.length; i++) {
            // Exactly one button ends up selected, the one at selectedMode.
            modeViews[i].setSelected(i == selectedMode);
        }
    }
}
