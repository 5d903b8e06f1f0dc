package com.landalia.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.PopupWindow;

/**
 * A popup of the given height that takes focus and closes on a touch outside it.
 */
public class BasePopWindow extends PopupWindow {

    public BasePopWindow(Context context, AttributeSet attrs, int height) {
        super(context, attrs);
        setHeight(height);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
