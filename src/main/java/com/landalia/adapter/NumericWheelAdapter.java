/*
 * Maps wheel indexes to zero-padded numbers: 0..59 gives 60 items and index 5 reads "05", while
 * three-digit values print in full.
 */
package com.landalia.adapter;

import android.content.Context;

import java.util.Locale;

/**
 * The numbers min..max of a WheelView, two digits at least.
 */
public class NumericWheelAdapter {

    private final int min;
    private final int max;

    public NumericWheelAdapter(Context context, int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getItemsCount() {
        return max - min + 1;
    }

    public String getItemText(int index) {
        return String.format(Locale.US, "%02d", min + index);
    }
}
