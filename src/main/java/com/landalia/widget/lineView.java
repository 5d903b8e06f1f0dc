/*
 * Draws a single vertical separator line in the titlebar color, 64 dp from the view's left edge
 * and spanning its full height. Fixed pixel sizes given to the three-argument constructor override
 * the measurement offered by the parent.
 */
package com.landalia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.soldedex.R;
import com.landalia.util.CommonUtils;

/**
 * 分割线
 *
 */
public class lineView extends View {
    private Paint paint = new Paint();
    /**
     * width and height stay 0 when the view is built from XML, which makes onMeasure fall back to
     * the parent's specs.
     */
    private int width, height, lineX;


    /**
     * The view is sized to exactly w by h pixels. onMeasure ignores whatever the parent offers.
     * Built from XML, it takes the size its layout gives.
     */
    public lineView(Context context, int w, int h) {
        super(context);
        this.width = w;
        this.height = h;
        initPaint(context);
    }


    public lineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(Context context) {
        // The line's x position is converted once from 64 dp by CommonUtils.dip2px; a view
        // narrower than this shows no line.
        lineX = CommonUtils.dip2px(context,64);
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.main_titlebar));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawSeparator(canvas);
    }

    private void drawSeparator(Canvas canvas) {
        canvas.drawLine(lineX, 0, lineX, this.getHeight(), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(
                width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : widthMeasureSpec,
                height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) : heightMeasureSpec
        );
    }
}
