/*
 * Builds a vertical column of five image buttons at the right middle of a RelativeLayout parent,
 * each with its own pressed picture. Taps go to PanClickListener.onPanClick with the item id and a
 * value; the talk item also reports press and release through onPanTouch. The cruise state is kept
 * only here and flips on each tap of its item.
 */
package com.landalia.widget.control;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.soldedex.R;

/**
 * The floating button column of the panorama view in landscape. Items by id: 0 record, 1 sound,
 * 2 screenshot, 3 talk (held down), 4 cruise (a toggle: value 1 on, 0 off).
 */
public class PanFunctionView extends LinearLayout {
    public static final int ITEM_TALK = 3;
    public static final int ITEM_CRUISE = 4;
    /**
     * Row i holds the normal and pressed picture of item id i.
     */
    private static final int[][] DEFAULT_IMAGES = {
            {R.drawable.playback_recod, R.drawable.playback_recod_p},
            {R.drawable.monitor_l_pan_voice, R.drawable.monitor_l_pan_voice_p},
            {R.drawable.monitor_l_pan_screenshot, R.drawable.monitor_l_pan_screenshot_p},
            {R.drawable.monitor_l_pan_talk, R.drawable.monitor_l_pan_talk_p},
            {R.drawable.monitor_l_pan_cruise, R.drawable.monitor_l_pan_cruise_p}};
    private final ImageView[] items = new ImageView[DEFAULT_IMAGES.length];
    /**
     * Starts off; only taps on the cruise item change it.
     */
    private boolean cruising = false;
    private PanClickListener listener;

    public PanFunctionView(Context context, int subType) {
        super(context);
        setOrientation(VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        setLayoutParams(params);
        for (int i = 0; i < items.length; i++) {
            final int id = i;
            items[i] = new ImageView(context);
            addView(items[i]);
            setItemImages(i, DEFAULT_IMAGES[i]);
            if (i == ITEM_TALK) {
                items[i].setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                            // true on touch down and false on up or cancel, so talking lasts while
                            // the finger stays on the item.
                            listener.onPanTouch(v, id, true);
                        } else if (listener != null && (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                            listener.onPanTouch(v, id, false);
                        }
                        // Returning false leaves the event to the view, so the talk item still
                        // shows its pressed picture and also gets a normal click.
                        return false;
                    }
                });
            }
            items[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Items other than cruise always report 0.
                    int value = 0;
                    if (id == ITEM_CRUISE) {
                        cruising = !cruising;
                        // The first tap turns cruise on and reports 1, the next reports 0, and so
                        // on.
                        value = cruising ? 1 : 0;
                    }
                    if (listener != null) {
                        listener.onPanClick(v, id, value);
                    }
                }
            });
        }
    }

    public void setOnMonitorPanClickListner(PanClickListener listener) {
        this.listener = listener;
    }

    /**
     * @param resIds the normal and the pressed picture
     */
    public void setItemImages(int index, int[] resIds) {
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state goes first because a StateListDrawable uses the first matching entry;
        // the empty state set matches any state and serves as the fallback.
        drawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(resIds[1]));
        drawable.addState(new int[]{}, getResources().getDrawable(resIds[0]));
        // index must be 0 to 4; other values throw ArrayIndexOutOfBoundsException.
        items[index].setImageDrawable(drawable);
    }

    public interface PanClickListener {
        void onPanClick(View view, int id, int value);

        void onPanTouch(View view, int id, boolean pressed);
    }
}
