/*
 * Keeps a list of strings and a selected index, and draws up to five rows centred on the
 * selection, shifted by a live drag offset. Touch moves add to the offset and step the selection
 * whenever it passes half a row, so the text follows the finger. Release snaps the offset back to
 * zero and reports the selected text, and setData resets the selection to index 0.
 */
package com.landalia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.soldedex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker of texts: the chosen one in the middle, its neighbours above and below.
 * Dragging moves the choice item by item; on release the OnSelectListener gets the chosen text.
 * New data starts on its first item.
 */
public class PickView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private List<String> data = new ArrayList<String>();
    private int selected;
    private final int itemHeight;
    private float offset;
    private float lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSelectListener listener;

    public PickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // One row is 40 dp; the measured height fits VISIBLE_ITEMS rows, and the width is two
        // rows' worth.
        itemHeight = (int) (40 * density);
        paint.setTextSize(20 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> data) {
        this.data = data;
        selected = 0;
        invalidate();
    }

    /**
     * Shows the item at index as chosen (an index outside the data is ignored).
     */
    public void setSelected(int index) {
        if (index >= 0 && index < data.size()) {
            selected = index;
            invalidate();
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down brings the earlier items into the middle.
                while (offset > itemHeight / 2f && selected > 0) {
                    selected--;
                    offset -= itemHeight;
                }
                while (offset < -itemHeight / 2f && selected < data.size() - 1) {
                    selected++;
                    offset += itemHeight;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                // The size check skips the callback when the list is empty; ACTION_CANCEL reports
                // the selection just as a lift does.
                if (listener != null && selected < data.size()) {
                    listener.onSelect(data.get(selected));
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(itemHeight * 2, widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = getHeight() / 2f;
        // With 5 items, i runs from -2 to 2; rows outside the list are skipped, so fewer rows draw
        // near either end.
        for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
            int index = selected + i;
            if (index < 0 || index >= data.size()) {
                continue;
            }
            paint.setColor(getResources().getColor(i == 0 ? R.color.wheel_current : R.color.wheel_other));
            // Subtracting half of descent plus ascent centres the glyphs vertically on the row's
            // position instead of resting them on the baseline.
            float y = center + i * itemHeight + offset - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(data.get(index), getWidth() / 2f, y, paint);
        }
    }

    public interface OnSelectListener {
        void onSelect(String text);
    }
}
