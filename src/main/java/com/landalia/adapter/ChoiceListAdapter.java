/*
 * Binds item_choice rows from a list of string maps. The only thing the caller changes afterwards
 * is which row carries the mark, through setSelectedPosition.
 */
package com.landalia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldedex.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A single-choice list: each row shows the "bellName" of its map and the chosen row is marked.
 */
public class ChoiceListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<HashMap<String, String>> items;
    /**
     * The value -1 matches no row, so nothing is marked until a position is set.
     */
    private int selectedPosition = -1;

    /**
     * @param mode 1, single choice (the only mode)
     */
    public ChoiceListAdapter(Context context, ArrayList<HashMap<String, String>> items, int mode) {
        this.context = context;
        this.items = items;
    }

    /**
     * This does not redraw; the mark moves on screen only after notifyDataSetChanged or a rebind.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_choice, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_choice_name)).setText(items.get(position).get("bellName"));
        // INVISIBLE rather than GONE keeps the mark's space in the row, so the row doesn't reflow
        // when the choice moves.
        view.findViewById(R.id.iv_choice_mark).setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
