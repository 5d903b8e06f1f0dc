/*
 * Keeps the range and the selected value as boxed Integers, maps a touch x inside the padding to a
 * value, and draws track, progress and thumb from the same mapping. Touch down remembers where the
 * seek began and counts as the first move; each move that changes the value is reported with old
 * and new value; lifting or cancelling reports the start and end of the whole seek.
 * setSelectedMaxValue moves the thumb without any callback.
 */
package com.landalia.widget.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.soldedex.R;

/**
 * The playback progress bar: a track from the minimum to the maximum value with a thumb at the
 * selected value. Dragging reports each new value; lifting the finger reports the end of the
 * seek.
 */
public class MonitorRangeSeekBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Integer absoluteMinValue = 0;
    private Integer absoluteMaxValue = 0;
    private Integer selectedMaxValue = 0;
    /**
     * The value at touch down, so onSeekFinished can report where the whole drag began.
     */
    private Integer seekStartValue = 0;
    private OnRangeSeekBarChangeListener listener;

    public MonitorRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(getResources().getColor(R.color.seek_track));
        trackPaint.setStrokeWidth(6);
        progressPaint.setColor(getResources().getColor(R.color.seek_progress));
        progressPaint.setStrokeWidth(6);
    }

    public void setRangeValues(int min, int max) {
        absoluteMinValue = min;
        absoluteMaxValue = max;
        invalidate();
    }

    public void setSelectedMaxValue(Number value) {
        // Clamps into the range: with 0 to 100, 150 becomes 100 and -5 becomes 0. A later
        // setRangeValues does not re-clamp this value.
        selectedMaxValue = Math.max(absoluteMinValue, Math.min(absoluteMaxValue, value.intValue()));
        invalidate();
    }

    public Number getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public Number getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private Integer valueAt(float x) {
        // Usable width between the paddings; before layout gives a width, the minimum is returned
        // rather than dividing by zero.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return absoluteMinValue;
        }
        // Example: padding 0, width 200, range 0 to 100, x = 50 gives ratio 0.25 and value 25;
        // touches past either end clamp to the ends.
        float ratio = Math.max(0f, Math.min(1f, (x - getPaddingLeft()) / width));
        return Math.round(absoluteMinValue + ratio * (absoluteMaxValue - absoluteMinValue));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Kept so the new value can be compared with, and reported next to, the one before it.
        Integer oldValue = selectedMaxValue;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                seekStartValue = selectedMaxValue;
                // fall through: the touch point is the first new value
            case MotionEvent.ACTION_MOVE:
                Integer newValue = valueAt(event.getX());
                selectedMaxValue = newValue;
                // equals, not ==, since both are boxed Integers; a move that stays on the same
                // value sends no callback.
                if (!newValue.equals(oldValue) && listener != null) {
                    listener.onSeekValueChanged(this, oldValue, newValue);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    // Reported even when the value did not change; the last argument is always 0.
                    listener.onSeekFinished(this, seekStartValue, selectedMaxValue, 0);
                }
                return true;
            default:
                // Any other action goes to View's default handling.
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        canvas.drawLine(left, y, right, y, trackPaint);
        int range = absoluteMaxValue - absoluteMinValue;
        // An empty or inverted range parks the thumb at the left; otherwise the value's share of
        // the range sets x, e.g. 25 of 0 to 100 on a 200 px track gives 50 px past the left
        // padding.
        float x = range <= 0 ? left : left + (right - left) * (selectedMaxValue - absoluteMinValue) / range;
        canvas.drawLine(left, y, x, y, progressPaint);
        canvas.drawCircle(x, y, 12, progressPaint);
    }

    public interface OnRangeSeekBarChangeListener {
        void onSeekValueChanged(MonitorRangeSeekBar bar, Object oldValue, Object newValue);

        void onSeekFinished(MonitorRangeSeekBar bar, Object oldValue, Object newValue, int tag);
    }
}
