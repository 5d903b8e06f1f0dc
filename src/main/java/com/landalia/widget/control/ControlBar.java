package com.landalia.widget.control;

import android.view.View;

/**
 * Holds the click callback of the playback control bar.
 */
public class ControlBar {

    public interface OnControlClickListener {
        void onControlClick(View view);
    }
}
