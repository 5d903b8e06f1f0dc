package com.landalia.widget;

import java.util.List;

/**
 * Holds the callbacks of the remote picture chooser (RecordPopup).
 */
public class SelectDialog {

    public interface SelectListener {
        /**
         * @param selected the chosen picture names
         * @param mode     the picture mode the chooser shows
         */
        void onDeleteSelected(List<String> selected, int mode);

        void onCapture(int mode);
    }
}
