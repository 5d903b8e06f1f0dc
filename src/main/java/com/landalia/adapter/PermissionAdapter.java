/*
 * Binds PermissionItem entries to item_permission rows in a RecyclerView. The adapter never
 * changes an item itself. The caller updates the item and then redraws with notifyDataChanged, or
 * swaps the whole list with setData.
 */
package com.landalia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.entity.PermissionItem;
import com.landalia.widget.SwitchView;

import java.util.List;

/**
 * Rows of a visitor's permissions: the name and a switch. State 1 shows the switch on (mode 1),
 * 0 off (mode 2), anything else busy (mode 0). A tap on the switch goes to the listener, which
 * decides what happens.
 */
public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.PermissionHolder> {
    private Context context;
    /**
     * Held by reference and may be null, which counts as no rows.
     */
    private List<PermissionItem> items;
    private OnSwitchClickListener listener;

    public PermissionAdapter(Context context, List<PermissionItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Replaces the list reference, not its contents, so the caller's new list is the one shown
     * from now on.
     */
    public void setData(List<PermissionItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void setOnSwitchClickListener(OnSwitchClickListener listener) {
        this.listener = listener;
    }

    @Override
    public PermissionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PermissionHolder(LayoutInflater.from(context).inflate(R.layout.item_permission, parent, false));
    }

    @Override
    public void onBindViewHolder(final PermissionHolder holder, int position) {
        // The item given to the tap is the one bound now, while the position is read fresh when
        // the tap happens.
        final PermissionItem item = items.get(position);
        holder.nameText.setText(item.getName());
        if (item.getSwitchState() == 1) {
            holder.switchView.setModeStatde(1);
        } else if (item.getSwitchState() == 0) {
            holder.switchView.setModeStatde(2);
        } else {
            holder.switchView.setModeStatde(0);
        }
        // Each bind sets a new listener on the switch, replacing the one left from the row's
        // previous item.
        holder.switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition gives the row's position when tapped, which can be -1 if
                    // the row is being removed; the listener receives it as is.
                    listener.onSwitchClick(holder.switchView, item, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Caches the row's name and switch views for rebinding.
     */
    static class PermissionHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        SwitchView switchView;

        PermissionHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tx_name);
            switchView = (SwitchView) itemView.findViewById(R.id.switch_permission);
        }
    }

    public interface OnSwitchClickListener {
        void onSwitchClick(SwitchView v, PermissionItem item, int position);
    }
}
