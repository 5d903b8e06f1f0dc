/*
 * Backs a RecyclerView with one row per white-light schedule held in the caller's ArrayList.
 * onBindViewHolder and updateItem both go through bind, so a row redrawn for one entry looks the
 * same as a freshly bound row. onBindViewHolder also wires the switch, delete and row clicks to
 * the ItemListener. Switch clicks pass the holder along, so the listener can call updateItem on
 * that row without refreshing the whole list.
 */
package com.landalia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.entity.WhiteLightScheduleInfo;
import com.landalia.widget.SwitchView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the white-light schedules: time, light on or off, an enable switch and delete. It shows
 * the caller's list, which the caller sorts and changes in place.
 */
public class WhiteLightAdapter extends RecyclerView.Adapter<WhiteLightAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<WhiteLightScheduleInfo> list;
    private ItemListener listener;

    public WhiteLightAdapter(Context context, ArrayList<WhiteLightScheduleInfo> list) {
        this.context = context;
        this.list = list;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Shows the entry's state in the row at once.
     */
    public void updateItem(ViewHolder holder, WhiteLightScheduleInfo info) {
        // Touches only this holder's views and does not notify the adapter. The next full bind
        // reads the list entry again, so that entry must carry the same state or the row reverts.
        bind(holder, info);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_white_light, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        bind(holder, list.get(position));
        holder.switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Positions are taken at click time through getAdapterPosition and may be -1
                    // (NO_POSITION) while an update is pending, so listeners need to check them
                    // before indexing the list.
                    listener.onSwitchClick(holder, v, holder.getAdapterPosition());
                }
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(v, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    private void bind(ViewHolder holder, WhiteLightScheduleInfo info) {
        // Two zero-padded fields formatted with Locale.US, so digits stay ASCII whatever the
        // device locale; hour 7 and minute 5 give "07:05".
        holder.timeView.setText(String.format(Locale.US, "%02d:%02d", info.getHour(), info.getMin()));
        // Only scheduleON 1 shows the open text; every other value shows the close text.
        holder.actionView.setText(info.getScheduleON() == 1 ? R.string.white_light_open : R.string.white_light_close);
        // An enable flag of 1 maps to SwitchView mode 1; any other value, including 0, maps to
        // mode 2.
        holder.switchView.setModeStatde(info.getScheduleON_EN() == 1 ? 1 : 2);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        TextView actionView;
        SwitchView switchView;
        TextView deleteView;

        ViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.tv_wl_time);
            actionView = (TextView) itemView.findViewById(R.id.tv_wl_action);
            switchView = (SwitchView) itemView.findViewById(R.id.sv_wl_enable);
            deleteView = (TextView) itemView.findViewById(R.id.tv_wl_delete);
        }
    }

    public interface ItemListener {
        void onSwitchClick(WhiteLightAdapter.ViewHolder holder, View view, int position);

        void onDeleteClick(View v, int position);

        void onItemClick(int position);
    }
}
