/*
 * setDevices replaces the adapter's own list wholesale and redraws. getView binds the id and
 * address text, then attaches a tap handler that turns the LocalDevice into a Contact before the
 * next screen starts. The way of adding is read when the tap happens.
 */
package com.landalia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.activity.ConfigurationDeviceActivity;
import com.landalia.data.Contact;
import com.landalia.entity.LocalDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the devices found on the LAN: id and address. A tap goes on to binding the device
 * (ConfigurationDeviceActivity with the device and its address), passing the way of adding as
 * connectType.
 */
public class LocalDeviceAdapter extends BaseAdapter {

    private final Context context;
    /**
     * This list is private: setDevices copies into it, so the caller may reuse or change its own
     * list afterwards.
     */
    private final List<LocalDevice> devices = new ArrayList<LocalDevice>();
    private int addDeviceMethod;

    public LocalDeviceAdapter(Context context) {
        this.context = context;
    }

    /**
     * Read at tap time, not at bind, so a change also reaches rows already on screen.
     */
    public void setAddDeviceMethod(int addDeviceMethod) {
        this.addDeviceMethod = addDeviceMethod;
    }

    public void setDevices(List<LocalDevice> list) {
        // Clearing first replaces the rows rather than appending; an empty list empties the view.
        devices.clear();
        devices.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_local_device, parent, false);
        }
        final LocalDevice device = devices.get(position);
        ((TextView) view.findViewById(R.id.tv_local_id)).setText(device.getContactId());
        ((TextView) view.findViewById(R.id.tv_local_ip)).setText(device.getIpAddress());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Contact contact = new Contact();
                contact.contactId = device.getContactId();
                // No name is known for a found device, so the id doubles as the contact's name.
                contact.contactName = device.getContactId();
                try {
                    // If the address string can't be resolved, the error is only printed and the
                    // contact goes on without this assignment. The raw string still travels as
                    // "ipAddress".
                    contact.ipAddress = InetAddress.getByName(device.getIpAddress());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(context, ConfigurationDeviceActivity.class);
                intent.putExtra("contact", contact);
                intent.putExtra("ipAddress", device.getIpAddress());
                intent.putExtra("connectType", addDeviceMethod);
                context.startActivity(intent);
            }
        });
        return view;
    }
}
