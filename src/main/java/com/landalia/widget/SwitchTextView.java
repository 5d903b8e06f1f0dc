package com.landalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text that works as an on/off switch: a tap flips the state and the label (first text when
 * off, second when on), then tells the OnCheckedClickListener.
 */
public class SwitchTextView extends TextView implements View.OnClickListener {

    private String offText = "";
    private String onText = "";
    private boolean switchOn;
    private OnCheckedClickListener listener;

    public SwitchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(this);
    }

    public void setTexts(String first, String second) {
        offText = first;
        onText = second;
        setText(switchOn ? onText : offText);
    }

    public void setOnCheckedClickListener(OnCheckedClickListener listener) {
        this.listener = listener;
    }

    public boolean isSwitchOn() {
        return switchOn;
    }

    @Override
    public void onClick(View v) {
        switchOn = !switchOn;
        setSelected(switchOn);
        setText(switchOn ? onText : offText);
        if (listener != null) {
            listener.onCheckedClick(v);
        }
    }

    public interface OnCheckedClickListener {
        void onCheckedClick(View v);
    }
}
