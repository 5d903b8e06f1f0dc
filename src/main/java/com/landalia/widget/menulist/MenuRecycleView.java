package com.landalia.widget.menulist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The row of control menu buttons, ordered by their position.
 */
public class MenuRecycleView extends LinearLayout {
    private ArrayList<MenuItemView> items = new ArrayList<>();

    public MenuRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setDatas(ArrayList<MenuItemView> datas) {
        items = datas;
        removeAllViews();
        for (MenuItemView item : items) {
            addView(item);
        }
    }

    /**
     * An item already in the menu stays where it is.
     */
    public void addItem(MenuItemView item) {
        if (items.contains(item)) {
            return;
        }
        int index = 0;
        while (index < items.size() && items.get(index).getPosition() <= item.getPosition()) {
            index++;
        }
        items.add(index, item);
        addView(item, index);
    }
}
