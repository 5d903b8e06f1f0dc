/*
 * Lists the hotspot names that ContactCache holds from the last AP search in a RecyclerView.
 * refreshData takes a fresh copy of that list, so the rows change only when it is called. A tap
 * hands the name, and the id WifiUtils.getApDeviceId derives from it, to the listener set by
 * setItemListener.
 */
package com.landalia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.global.ContactCache;
import com.landalia.util.WifiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The device hotspots found by the last AP search, one row each. A tap reports the hotspot name
 * and the device id it carries.
 */
public class ApListAdapter extends RecyclerView.Adapter<ApListAdapter.ApViewHolder> {

    private Context context;
    private List<String> apNames = new ArrayList<String>();
    private OnItemListener itemListener;

    public ApListAdapter(Context context) {
        this.context = context;
        refreshData();
    }

    public void setItemListener(OnItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void refreshData() {
        // Copying keeps the rows unaffected by later changes to the cache's list until the next
        // refresh.
        apNames = new ArrayList<String>(ContactCache.getInstance().getApDevices());
        notifyDataSetChanged();
    }

    @Override
    public ApViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_ap_device, parent, false);
        return new ApViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ApViewHolder holder, int position) {
        final String apName = apNames.get(position);
        holder.nameText.setText(apName);
        // The listener is rebuilt on each bind, so it carries the name of the row as it is bound
        // now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap is ignored.
                if (itemListener != null) {
                    itemListener.onItemClick(apName, WifiUtils.getApDeviceId(apName));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return apNames.size();
    }

    /**
     * Holds the name view so that binding skips findViewById.
     */
    static class ApViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        ApViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tx_ap_name);
        }
    }

    public interface OnItemListener {
        void onItemClick(String apName, String deviceId);
    }
}
