/*
 * Sizes itself to a default of 52 by 30 dp and paints a rounded track whose color and knob
 * position follow mode. A tap does not change the mode; the owner calls setModeStatde, which
 * repaints.
 */
package com.landalia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.soldedex.R;

/**
 * An on/off switch that only draws its mode: 0 busy, 1 on, 2 off. A tap goes to the click
 * listener; the caller sets the mode once the device has answered.
 */
public class SwitchView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Starts at 2, off. Values other than 0 and 1 draw the same as off.
     */
    private int mode = 2;

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public int getModeStatde() {
        return mode;
    }

    public void setModeStatde(int mode) {
        this.mode = mode;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the default unless the parent fixes or caps the size; at density 2 the
        // default is 104 by 60 px.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Half the height gives fully round ends and the knob's center line; for h = 60, r = 30.
        float r = h / 2f;
        int color = mode == 1 ? R.color.core_switch_on : mode == 0 ? R.color.core_switch_busy : R.color.core_switch_off;
        paint.setColor(getResources().getColor(color));
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        // Knob at the right end when on, centered when busy, at the left end otherwise; with w =
        // 104 and r = 30, on puts it at 74.
        float cx = mode == 1 ? w - r : mode == 0 ? w / 2f : r;
        // Radius r - 3 leaves a 3 px band of track color around the knob.
        canvas.drawCircle(cx, r, r - 3, paint);
    }
}
