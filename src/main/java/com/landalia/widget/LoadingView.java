/*
 * Counts percent from 0 to 100 on the main thread, one step every TICK_MS, and redraws the ring
 * and label after each step. startLoading starts or restarts a chain of delayed tick posts, and
 * tick reposts itself until the count is full or loading is cleared. Once the view is detached,
 * the detached flag stays set, so later startLoading calls do nothing.
 */
package com.landalia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills up while the app waits, one percent per tick. When it is full the listener's
 * onTimeout runs. The count stops for good when the view leaves the window, so a closed screen
 * gets no timeout.
 */
public class LoadingView extends View {

    private static final long TICK_MS = 1000;

    private int percent;
    private boolean loading;
    private boolean detached;
    private PercentListener percentListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Stops a tick that was already queued when loading was cleared; returning here ends
            // the chain because nothing reposts.
            if (!loading) {
                return;
            }
            percent++;
            invalidate();
            // At 100 the chain stops without reposting, so onTimeout fires once per startLoading;
            // starting from 0 that takes 100 ticks, about 100 seconds.
            if (percent >= 100) {
                loading = false;
                if (percentListener != null) {
                    percentListener.onTimeout();
                }
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(8);
        ringPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(40);
    }

    public void setPercentListener(PercentListener percentListener) {
        this.percentListener = percentListener;
    }

    public void startLoading() {
        if (detached) {
            return;
        }
        // Dropping any pending tick first keeps a single chain; without this a restart would run
        // two chains and count twice as fast.
        handler.removeCallbacks(tick);
        percent = 0;
        loading = true;
        handler.postDelayed(tick, TICK_MS);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        loading = false;
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting the 8 px stroke width keeps the ring's stroke inside the view, and the
        // square is centred in both directions; a sweep of 360 * 25 / 100 = 90 degrees then starts
        // at -90, the top.
        float size = Math.min(getWidth(), getHeight()) - 8;
        ringRect.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2,
                (getHeight() + size) / 2);
        canvas.drawArc(ringRect, -90, 360 * percent / 100f, false, ringPaint);
        canvas.drawText(percent + "%", getWidth() / 2f, getHeight() / 2f + 14, textPaint);
    }

    public interface PercentListener {
        void onTimeout();
    }
}
