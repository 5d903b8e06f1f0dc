/*
 * Draws up to seven numeric items around the current one and turns touch input into item changes.
 * Drags feed doScroll directly. Flings and the public scroll run the Scroller frame by frame
 * through scrollStep on a main-looper handler, and each frame hands its pixel delta to doScroll.
 * doScroll keeps offset under one item height and moves currentItem in whole steps through moveBy
 * and setCurrentItem, which notifies the change listeners. finishScrolling snaps the wheel to the
 * nearest item and tells the scroll listeners.
 */
package com.landalia.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.soldedex.R;
import com.landalia.adapter.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of numbers: the current item sits in the middle, dragging or flinging turns
 * the wheel item by item, and it settles on a whole item. A cyclic wheel goes round from the last
 * item to the first. mark is a tag the owner gives each wheel.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final int FRAME_MS = 16;

    private NumericWheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private int mark;
    /**
     * Row height in pixels, 40 dp, for example 80 px at density 2. Measuring, drawing and every
     * conversion between pixels and items use it.
     */
    private final int itemHeight;
    /** Pixels the wheel has turned past the current item, toward the next one when positive. */
    private int offset;
    private boolean scrolling;
    /**
     * Scroller position already applied, so each frame passes only the difference since the
     * previous frame, turning absolute positions into deltas.
     */
    private int lastScrollY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset moves the Scroller to the present time and returns false once
            // the animation has ended. The new position minus lastScrollY is this frame's motion.
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            doScroll(y - lastScrollY);
            lastScrollY = y;
            if (more && !scroller.isFinished()) {
                // Reposts about 60 times a second; once the animation ends, the wheel snaps
                // through finishScrolling.
                handler.postDelayed(this, FRAME_MS);
            } else {
                finishScrolling();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * density);
        paint.setTextSize(20 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops any fling or programmatic scroll, so the finger takes over from
                // the current offset. Returning true lets the detector deliver the later scroll
                // and fling events.
                scroller.forceFinished(true);
                handler.removeCallbacks(scrollStep);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                // distanceY is the previous position minus the new one, so dragging up gives a
                // positive delta and turns toward later items.
                doScroll((int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollY = 0;
                // Velocity is negated to match the drag's sign, so an upward fling, which has
                // negative velocity, scrolls toward later items. The Y bounds of plus or minus
                // half of Integer.MAX_VALUE leave the fling practically unbounded.
                scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                handler.post(scrollStep);
                return true;
            }
        });
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count > 0) {
            // Out-of-range indices wrap on a cyclic wheel and are clamped otherwise. With 10
            // items, -1 becomes 9 when cyclic and 0 when not, and 12 becomes 2 or 9. With no
            // adapter or no items, the index is stored as given.
            index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        }
        // Listeners hear only of an actual change, with the old and the new index.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
            invalidate();
        }
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public int getMark() {
        return mark;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Turns the wheel by items (toward later items when positive) in time ms.
     */
    public void scroll(int items, int time) {
        // Cancels any running animation and its pending frame, so two scrollStep chains never run
        // at once.
        scroller.forceFinished(true);
        handler.removeCallbacks(scrollStep);
        lastScrollY = 0;
        // The distance subtracts the current offset so the wheel ends on an item boundary. With 80
        // px items, scroll(2, t) from an offset of 30 travels 130 px; doScroll accumulates 160,
        // makes two steps and leaves offset 0.
        scroller.startScroll(0, 0, 0, items * itemHeight - offset, time);
        startScrolling();
        handler.post(scrollStep);
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            // Iterating over a copy lets a listener add another listener from its callback without
            // a ConcurrentModificationException.
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /**
     * Settles on the nearest whole item and tells that the scrolling ended.
     */
    private void finishScrolling() {
        // Snaps to the nearer item. With 80 px items, an offset of 50 moves one item forward, -50
        // moves one item back, and 40 or less stays put. offset is then cleared either way.
        if (Math.abs(offset) > itemHeight / 2) {
            moveBy(offset > 0 ? 1 : -1);
        }
        offset = 0;
        invalidate();
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    private void doScroll(int delta) {
        offset += delta;
        // Integer division truncates toward zero, so the remaining offset keeps its sign and stays
        // under one item height. With 80 px items, 170 moves two items and leaves 10, and -170
        // moves back two items and leaves -10.
        int steps = offset / itemHeight;
        if (steps != 0) {
            offset -= steps * itemHeight;
            moveBy(steps);
        }
        invalidate();
    }

    private void moveBy(int steps) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        int target = currentItem + steps;
        // On a non-cyclic wheel, a move past either end is clamped by setCurrentItem. The leftover
        // offset is dropped, so the drawing does not slide past the first or last item.
        if (!cyclic && (target < 0 || target >= count)) {
            offset = 0;
        }
        setCurrentItem(target);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        // A drag that ends without a fling leaves the Scroller finished, so lifting the finger
        // snaps the wheel here. The detector handles ACTION_UP first, so when that starts a fling,
        // the Scroller is running and scrollStep snaps the wheel instead.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            finishScrolling();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for two item heights of width and five of height, for example 160 by 400 px with 80
        // px items, unless the parent's spec imposes other sizes.
        setMeasuredDimension(resolveSize(itemHeight * 2, widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemsCount();
        float center = getHeight() / 2f;
        // With five visible items, i runs from -3 to 3, one extra row beyond each edge, so a row
        // sliding in during a scroll is already drawn.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = currentItem + i;
            if (cyclic && count > 0) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            paint.setColor(getResources().getColor(i == 0 ? R.color.wheel_current : R.color.wheel_other));
            // Each baseline sits i rows from the centre and moves up by offset as the wheel turns.
            // Subtracting half of descent plus ascent centres the text vertically on that line.
            float y = center + i * itemHeight - offset - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(adapter.getItemText(index), getWidth() / 2f, y, paint);
        }
        paint.setColor(getResources().getColor(R.color.wheel_other));
        // These two lines frame the current item's row, half an item above and half an item below
        // the centre.
        canvas.drawLine(0, center - itemHeight / 2f, getWidth(), center - itemHeight / 2f, paint);
        canvas.drawLine(0, center + itemHeight / 2f, getWidth(), center + itemHeight / 2f, paint);
    }
}
