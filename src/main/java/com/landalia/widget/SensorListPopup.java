/*
 * Lists the given sensors in a popup through SensorAdapter, and a tap passes the row index and the
 * sensor to the SensorSelectListener if one is set. A long press opens a SensorMenuPopup for that
 * row. Its edit action opens a rename dialog that writes the new name into the sensor and rebinds
 * the row; its delete action removes the sensor from the list and refreshes the adapter. setMode
 * sets the header text.
 */
package com.landalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.adapter.SensorAdapter;
import com.landalia.entity.Sensor;
import com.landalia.util.ToastUtil;

import java.util.List;

/**
 * The control sensors of a device. A tap on a row is handed to the listener; a long press offers
 * to rename or remove the sensor.
 */
public class SensorListPopup extends BasePopWindow {
    private final Context context;
    private final List<Sensor> sensors;
    private final SensorAdapter adapter;
    private final TextView modeText;
    private SensorSelectListener sensorSelectListener;

    public SensorListPopup(Context context, int height, List<Sensor> sensors) {
        super(context, null, height);
        this.context = context;
        // The caller's list is kept by reference and the same reference goes to the adapter, so
        // removals here change the caller's list too.
        this.sensors = sensors;
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_sensor_list, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        modeText = (TextView) contentView.findViewById(R.id.tx_sensor_mode);
        ListView listView = (ListView) contentView.findViewById(R.id.lv_sensor);
        adapter = new SensorAdapter(sensors);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (sensorSelectListener != null) {
                    sensorSelectListener.onSensorClick(position, SensorListPopup.this.sensors.get(position));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showSensorMenu(view, position);
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
    }

    private void showSensorMenu(View row, int position) {
        final SensorMenuPopup menu = new SensorMenuPopup(context, ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.setSensor(sensors.get(position));
        menu.setPosition(position);
        // The row's tag is cast to SensorAdapter.SensorItem, and the menu carries it so that a
        // rename can rebind this row directly.
        menu.setSensorItem((SensorAdapter.SensorItem) row.getTag());
        menu.setListener(new SensorMenuPopup.OnMenuListener() {
            @Override
            public void onEdit(final SensorAdapter.SensorItem item, final Sensor sensor, final int position) {
                menu.dismiss();
                renameSensor(item, sensor, position);
            }

            @Override
            public void onDelete(SensorAdapter.SensorItem item, Sensor sensor, int position) {
                menu.dismiss();
                // Removes the sensor by object, not by position, then notifyDataSetChanged redraws
                // the list.
                sensors.remove(sensor);
                adapter.notifyDataSetChanged();
            }
        });
        menu.showAtLocation(row, Gravity.BOTTOM, 0, 0);
    }

    private void renameSensor(final SensorAdapter.SensorItem item, final Sensor sensor, final int position) {
        final InputDialog dialog = new InputDialog(context);
        // Caps the input at 10 through setMaxLength; a null current name starts the field empty.
        dialog.setMaxLength(10);
        dialog.configure(context.getString(R.string.sensor_rename), context.getString(R.string.sensor_rename_hint),
                sensor.getName() == null ? "" : sensor.getName(), context.getString(R.string.confirm),
                context.getString(R.string.cancel));
        dialog.setListener(new InputDialog.OnInputListener() {
            @Override
            public void onConfirm(Dialog d, View v, String name) {
                // An empty name shows a toast and returns without dismissing, so the dialog stays
                // open for another try.
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.show(context, R.string.not_empty);
                    return;
                }
                sensor.setName(name);
                // Rebinds only the held row item with the renamed sensor instead of notifying the
                // whole adapter.
                item.bind(sensor, position);
                dialog.dismiss();
            }

            @Override
            public void onCancel(View v) {
            }
        });
        dialog.showDialog();
    }

    public void setSensorSelectListener(SensorSelectListener listener) {
        this.sensorSelectListener = listener;
    }

    /**
     * 0 while the device has not reported its sensors yet, 1 once it has.
     */
    public void setMode(int mode) {
        // Example: mode 1 with an empty list shows the no-sensor text, mode 1 with sensors shows
        // the title, and 0 or any other value shows the loading text.
        if (mode == 1) {
            modeText.setText(sensors.isEmpty() ? R.string.sensor_none : R.string.sensor_title);
        } else {
            modeText.setText(R.string.sensor_loading);
        }
    }

    public void refreshItem(int position) {
        adapter.notifyDataSetChanged();
    }

    public interface SensorSelectListener {
        void onSensorClick(int position, Sensor sensor);
    }
}
