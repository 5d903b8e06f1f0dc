// Replacement for the menu library's pop-up add menu (com.lele.menulibrary.AddMenuView): a column
// of icon + label items that slides in when shown and slides out on closeMenu().
package com.lele.menulibrary;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AddMenuView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(int index);

        void onMenuClosed();
    }

    private static final int ANIMATION_MS = 300;

    private OnItemClickListener listener;

    public AddMenuView(Context context, int[] iconRes, String[] labels) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < iconRes.length; i++) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            item.setPadding(padding, padding, padding, padding);

            TextView label = new TextView(context);
            label.setText(labels[i]);
            label.setPadding(0, 0, padding, 0);
            item.addView(label);

            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes[i]);
            item.addView(icon);

            final int index = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(index);
                    }
                }
            });
            addView(item);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        float offset = 40 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            item.setAlpha(0f);
            item.setTranslationY(offset);
            item.animate().alpha(1f).translationY(0f).setDuration(ANIMATION_MS).start();
        }
    }

    /** Slides the items out, then tells the listener the menu is closed. */
    public void closeMenu() {
        float offset = 40 * getResources().getDisplayMetrics().density;
        animate().alpha(0f).translationY(offset).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                if (listener != null) {
                    listener.onMenuClosed();
                }
            }
        }).start();
    }
}
