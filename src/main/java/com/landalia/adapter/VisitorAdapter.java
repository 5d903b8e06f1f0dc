/*
 * Backs a RecyclerView with one row per guest from a list the caller owns, edits in place and then
 * redraws with refresh. Each bind fills in the id and time texts and sets new click listeners on
 * the row and its delete button. The listener field is read at click time, so it may be set or
 * replaced after binding, and clicks are dropped while it is null.
 */
package com.landalia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldedex.R;
import com.libhttp.entity.GetGuestListResult;

import java.util.List;

/**
 * Rows of a device's guests: guest id, share time and a delete button. A tap on the row or on
 * delete goes to the OnVisitorActionListener.
 */
public class VisitorAdapter extends RecyclerView.Adapter<VisitorAdapter.VisitorHolder> {
    private Context context;
    private List<GetGuestListResult.GuestListBean> guestList;
    private OnVisitorActionListener listener;

    public VisitorAdapter(Context context, List<GetGuestListResult.GuestListBean> guestList) {
        this.context = context;
        this.guestList = guestList;
    }

    public void setOnVisitorActionListener(OnVisitorActionListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws from the same list, which the caller changes in place.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public VisitorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the constructor's context and passes false so the view is not attached
        // here, because RecyclerView adds it to parent itself.
        return new VisitorHolder(LayoutInflater.from(context).inflate(R.layout.item_visitor, parent, false));
    }

    @Override
    public void onBindViewHolder(final VisitorHolder holder, int position) {
        final GetGuestListResult.GuestListBean guest = guestList.get(position);
        holder.visitorIdText.setText(guest.getGuestID());
        holder.timeText.setText(guest.getCreateTime());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition is read at click time rather than using the bound
                    // position, so it reflects moves since binding. It can be
                    // RecyclerView.NO_POSITION (-1) while a layout update is pending.
                    listener.onItemClick(guest, holder.getAdapterPosition());
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(guest, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing, so onBindViewHolder is never asked for a
        // row.
        return guestList == null ? 0 : guestList.size();
    }

    static class VisitorHolder extends RecyclerView.ViewHolder {
        TextView visitorIdText;
        TextView timeText;
        Button deleteButton;

        VisitorHolder(View itemView) {
            super(itemView);
            visitorIdText = (TextView) itemView.findViewById(R.id.tx_visitor_id);
            timeText = (TextView) itemView.findViewById(R.id.tx_time);
            deleteButton = (Button) itemView.findViewById(R.id.bt_delete);
        }
    }

    public interface OnVisitorActionListener {
        void onDeleteClick(GetGuestListResult.GuestListBean guestListBean, int position);

        void onItemClick(GetGuestListResult.GuestListBean guestListBean, int position);
    }
}
