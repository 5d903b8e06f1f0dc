package com.landalia.adapter;

/**
 * Callbacks between the album's list and its screen.
 */
public class AdapterEvents {

    /**
     * Told once the list has gone into selection mode.
     */
    public interface OnEditListener {
        void onEditModeEntered();
    }
}
