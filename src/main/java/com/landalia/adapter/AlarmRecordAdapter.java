/*
 * Binds alarm records, from a list it shares with its caller, to rows of item_alarm_record. The
 * list is held by reference, so the caller changes it in place and then calls updateData. Each
 * getView looks the device up in ContactCache again, so a renamed contact shows on the next
 * redraw.
 */
package com.landalia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.data.AlarmRecord;
import com.landalia.data.Contact;
import com.landalia.global.ContactCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the alarm list: device (name when known), alarm type, defence area and time. It shows
 * the list it was given, which the alarm screen fills and pages in place.
 */
public class AlarmRecordAdapter extends BaseAdapter {

    private final Context context;
    /**
     * This is the caller's own list, not a copy; its changes reach the screen only after
     * updateData.
     */
    private final List<AlarmRecord> records;
    /**
     * Locale.US keeps the digits of the time ASCII whatever the device language.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public AlarmRecordAdapter(Context context, List<AlarmRecord> records) {
        this.context = context;
        this.records = records;
    }

    /**
     * Shows the shared list again after the alarm screen has reloaded it.
     */
    public void updateData() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is. Every field below is set again, including the area's
        // visibility both ways, so no old values stay behind.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_alarm_record, parent, false);
        }
        AlarmRecord record = records.get(position);
        Contact contact = ContactCache.getInstance().getContact(record.deviceId);
        ((TextView) view.findViewById(R.id.tv_alarm_device))
                .setText(contact == null ? record.deviceId : contact.contactName);
        ((TextView) view.findViewById(R.id.tv_alarm_type))
                .setText(context.getString(R.string.alarm_type, record.alarmType));
        TextView areaView = (TextView) view.findViewById(R.id.tv_alarm_area);
        areaView.setText(record.areaName);
        // TextUtils.isEmpty also covers a null area, which hides the line.
        areaView.setVisibility(TextUtils.isEmpty(record.areaName) ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_alarm_time)).setText(timeFormat.format(new Date(record.alarmTime)));
        return view;
    }
}
