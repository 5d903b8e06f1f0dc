/*
 * Builds a focusable, full-width drop-down list. Its first row is a Contact built here, followed
 * by the caller's devices in the order given. The names shown and the Contact list share
 * positions, so a tapped row maps straight back to its Contact, which goes to the listener after
 * the popup closes.
 */
package com.landalia.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.soldedex.R;
import com.landalia.data.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down of the album's device filter: "all devices" (a Contact with contactId "-1"), then the
 * given devices by name. A choice goes to the OnDeviceSelectListener and closes the popup.
 */
public class DeviceFilterPopup extends PopupWindow {

    /**
     * Aligned by position with the adapter's names: index 0 is the built entry, and index n is the
     * (n-1)th contact given.
     */
    private final List<Contact> items = new ArrayList<Contact>();
    private OnDeviceSelectListener listener;

    public DeviceFilterPopup(Context context, List<Contact> contacts) {
        // The final true makes the popup focusable, so it takes key events, including back, while
        // open.
        super(LayoutInflater.from(context).inflate(R.layout.popup_device_filter, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The first entry carries contactId "-1" and the filter_device_no label, so a listener can
        // tell it from a real device by its id.
        Contact all = new Contact();
        all.contactId = "-1";
        all.contactName = context.getString(R.string.filter_device_no);
        items.add(all);
        items.addAll(contacts);
        List<String> names = new ArrayList<String>();
        for (Contact contact : items) {
            names.add(contact.contactName);
        }
        ListView listView = (ListView) getContentView().findViewById(R.id.lv_album_devices);
        listView.setAdapter(new ArrayAdapter<String>(context, R.layout.item_text, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes before notifying, so a listener that opens another screen or popup does
                // not find this one still showing.
                dismiss();
                if (listener != null) {
                    listener.onDeviceSelect(view, items.get(position));
                }
            }
        });
    }

    public void setOnDeviceSelectListener(OnDeviceSelectListener listener) {
        this.listener = listener;
    }

    public interface OnDeviceSelectListener {
        void onDeviceSelect(View view, Contact contact);
    }
}
