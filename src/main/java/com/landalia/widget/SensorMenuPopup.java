/*
 * Shows a full-width popup with edit and delete items for one sensor entry. Callers store the
 * SensorItem, Sensor and position through the setters before showing it, and each item hands those
 * stored values to the OnMenuListener. Building the popup dims the host activity's window to alpha
 * 0.4 right away, and the dismiss listener sets it back to 1.
 */
package com.landalia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.adapter.SensorAdapter.SensorItem;
import com.landalia.entity.Sensor;

public class SensorMenuPopup extends PopupWindow {
    private LayoutInflater inflater;
    private View contentView;
    private Context context;
    private OnMenuListener listener;
    private TextView editorText;
    private TextView deleteText;
    private SensorItem sensorItem;
    /**
     * position defaults to 0, and sensorItem and sensor default to null, until their setters run;
     * taps report whatever is stored at that moment.
     */
    private int position;
    private Sensor sensor;

    /**
     * context must be an Activity, since it is cast to one to reach its window.
     */
    public SensorMenuPopup(final Context context, int height) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.pop_editoranddelete, null);

        this.context = context;
        setContentView(contentView);
        setHeight(height);

        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setAnimationStyle(R.style.AnimationFade);
        // A transparent background drawable together with setOutsideTouchable lets a touch outside
        // the popup dismiss it.
        PaintDrawable dw = new PaintDrawable(0);
        setBackgroundDrawable(dw);
        setOutsideTouchable(true);
        // Dimming happens here at construction rather than on show, and only the dismiss listener
        // below restores it, so each popup that is built should be shown and then dismissed.
        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = 0.4f;
        ((Activity) context).getWindow().setAttributes(lp);
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Fetches the window's attributes again and sets only alpha back to fully opaque.
                WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
                lp.alpha = 1f;
                ((Activity) context).getWindow().setAttributes(lp);
            }
        });
        bindViews(contentView);

    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    private void bindViews(View view) {
        editorText = (TextView) view.findViewById(R.id.tx_editor);
        deleteText = (TextView) view.findViewById(R.id.tx_delete);

        // Both items report the sensor item, sensor and position last given through the setters.
        // setListener must be called before either item is tapped.
        editorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEdit(sensorItem, sensor, position);
            }
        });
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(sensorItem, sensor, position);

            }
        });
    }

    public void setListener(OnMenuListener listener) {
        this.listener = listener;
    }


    public void setSensorItem(SensorItem sensorItem) {
        this.sensorItem = sensorItem;
    }


    public interface OnMenuListener {
        void onEdit(SensorItem sensorItem, Sensor sensor, int position);

        void onDelete(SensorItem sensorItem, Sensor sensor, int position);
    }
}
