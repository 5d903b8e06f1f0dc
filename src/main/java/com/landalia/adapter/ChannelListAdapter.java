/*
 * Shows an array of channel labels as ListView rows, each formatted into the nvr_channel string.
 */
package com.landalia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldedex.R;

/**
 * Rows of the NVR channel list, one per channel label.
 */
public class ChannelListAdapter extends BaseAdapter {
    /**
     * Held by reference; getCount reads its length each time.
     */
    private final String[] items;

    public ChannelListAdapter(String[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView, since both the recycled view and the new view
        // are cast to one.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nvr_channel, parent, false);
        }
        // Example: a label "3" shows as nvr_channel with "3" filled in.
        row.setText(parent.getContext().getString(R.string.nvr_channel, items[position]));
        return row;
    }
}
