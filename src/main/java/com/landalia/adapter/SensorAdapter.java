/*
 * Feeds a ListView with one row per Sensor from a list the caller owns and may change. getView
 * inflates a row only when none is recycled, keeps a SensorItem holder in the view's tag, and
 * takes it back from the tag on reuse; SensorItem.bind then fills in the name and the lamp icon.
 * Item ids are just positions, so an id does not follow a sensor that moves in the list.
 */
package com.landalia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.entity.Sensor;

import java.util.List;

/**
 * Rows of a device's sensor list: the sensor's name and its lamp state.
 */
public class SensorAdapter extends BaseAdapter {
    /**
     * Kept as given, so the caller's later edits show once the list view is told its data changed.
     */
    private final List<Sensor> sensors;

    public SensorAdapter(List<Sensor> sensors) {
        this.sensors = sensors;
    }

    @Override
    public int getCount() {
        return sensors.size();
    }

    @Override
    public Sensor getItem(int position) {
        return sensors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SensorItem item;
        // A new row gets its holder stored in the tag here. The cast in the else branch relies on
        // every recycled row having come from this branch.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sensor, parent, false);
            item = new SensorItem(convertView);
            convertView.setTag(item);
        } else {
            item = (SensorItem) convertView.getTag();
        }
        item.bind(getItem(position), position);
        return convertView;
    }

    /**
     * The views of one row.
     */
    public static class SensorItem {
        private final TextView nameText;
        private final ImageView stateImage;

        SensorItem(View row) {
            nameText = (TextView) row.findViewById(R.id.tx_sensor_name);
            stateImage = (ImageView) row.findViewById(R.id.iv_sensor_state);
        }

        /**
         * Unnamed sensors are shown by their number in the list. Lamp states 1 and 3 show on, 2 and
         * 4 off, anything else waiting for the device.
         */
        public void bind(Sensor sensor, int position) {
            String name = sensor.getName();
            if (name == null || name.length() == 0) {
                // Numbering is 1-based: an unnamed sensor at position 0 shows the default text
                // formatted with 1.
                name = nameText.getContext().getString(R.string.sensor_default_name, position + 1);
            }
            nameText.setText(name);
            byte state = sensor.getLampState();
            if (state == 1 || state == 3) {
                stateImage.setImageResource(R.drawable.lighton);
            } else if (state == 2 || state == 4) {
                stateImage.setImageResource(R.drawable.lightoff);
            } else {
                stateImage.setImageResource(R.drawable.switch_loading);
            }
        }
    }
}
