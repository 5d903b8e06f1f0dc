/*
 * Lists the built-in mail providers from PROVIDERS, one row each, and adds a final manual row when
 * setSupportManual(true) has been called. A tap on a provider row hands its address ending and
 * SMTP server to the listener. The extra row calls onManualSetClick instead.
 */
package com.landalia.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldedex.R;

/**
 * Rows of the alarm e-mail providers (address ending and SMTP server), then, when supported, a
 * "manual setup" row.
 */
public class EmailTypeAdapter extends RecyclerView.Adapter<EmailTypeAdapter.EmailTypeHolder> {

    /**
     * Each pair is {address ending, SMTP server}, and a provider row's position is its index here.
     */
    private static final String[][] PROVIDERS = {
            {"@gmail.com", "smtp.gmail.com"},
            {"@outlook.com", "smtp.office365.com"},
            {"@yahoo.com", "smtp.mail.yahoo.com"},
            {"@qq.com", "smtp.qq.com"},
            {"@163.com", "smtp.163.com"},
            {"@126.com", "smtp.126.com"},
    };

    private Context context;
    private boolean supportManual;
    private OnItemClickListener listener;

    public EmailTypeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Redraws at once, because the row count depends on this flag.
     */
    public void setSupportManual(boolean supportManual) {
        this.supportManual = supportManual;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public EmailTypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EmailTypeHolder(LayoutInflater.from(context).inflate(R.layout.item_email_type, parent, false));
    }

    @Override
    public void onBindViewHolder(final EmailTypeHolder holder, int position) {
        // Positions past the table can only be the manual row, which exists only when
        // supportManual is set. With six providers, positions 0 to 5 are providers and position 6
        // is the manual row.
        if (position < PROVIDERS.length) {
            holder.nameText.setText(PROVIDERS[position][0]);
        } else {
            holder.nameText.setText(R.string.email_manual_set);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than taken from the bind, so it stays
                // right if rows have moved. A negative value means the row is leaving the list,
                // and the tap is dropped.
                int index = holder.getAdapterPosition();
                if (listener == null || index < 0) {
                    return;
                }
                if (index < PROVIDERS.length) {
                    listener.onEmailTypeClick(PROVIDERS[index][0], PROVIDERS[index][1]);
                } else {
                    listener.onManualSetClick();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return PROVIDERS.length + (supportManual ? 1 : 0);
    }

    static class EmailTypeHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        EmailTypeHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_email_type);
        }
    }

    public interface OnItemClickListener {
        void onEmailTypeClick(String emailEnd, String emailRoot);

        void onManualSetClick();
    }
}
