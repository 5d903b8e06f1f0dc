/*
 * Wraps an ImageView with a function type, a sort position and an open flag. Plain items take one
 * normal/pressed pair via setImages; two-state items store two pairs and show the loading picture
 * until setOpen picks a pair. MenuRecycleView reads the position to insert items in order.
 */
package com.landalia.widget.menulist;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * One button of the live view's control menu. funType says what it does; position orders it in
 * the menu. A two-state item (setStateImages) shows its closed or open pictures, or the loading
 * picture until its state is known.
 */
public class MenuItemView extends ImageView {
    private int funType;
    private int position;
    private boolean open = false;
    /**
     * Order: closed normal, closed pressed, open normal, open pressed; null for a plain item.
     */
    private int[] stateImages;

    public MenuItemView(Context context) {
        super(context);
    }

    public void setImages(int normal, int pressed) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(pressed));
        // Pressed first, since the drawable shows the first entry whose states match, and the
        // empty set matches every state.
        drawable.addState(new int[]{}, getResources().getDrawable(normal));
        setImageDrawable(drawable);
    }

    public void setStateImages(int closeNormal, int closePressed, int openNormal, int openPressed, int loading) {
        stateImages = new int[]{closeNormal, closePressed, openNormal, openPressed};
        // The loading picture stays until the first setOpen call.
        setImageResource(loading);
    }

    public void setFunType(int funType) {
        this.funType = funType;
    }

    public int getFunType() {
        return funType;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    int getPosition() {
        return position;
    }

    public void setOpen(boolean open) {
        this.open = open;
        if (stateImages != null) {
            // Open picks entries 2 and 3, closed 0 and 1; without state images only the flag
            // changes.
            setImages(stateImages[open ? 2 : 0], stateImages[open ? 3 : 1]);
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void setOnClickMenuItemViewListener(final MenuItemClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener must not be null; it is called on each tap with this item.
                listener.onItemClick(MenuItemView.this);
            }
        });
    }

    public interface MenuItemClickListener {
        void onItemClick(MenuItemView menuItemView);
    }
}
