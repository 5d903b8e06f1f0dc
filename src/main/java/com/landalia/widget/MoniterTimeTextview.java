package com.landalia.widget;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The device time over the upper left corner of the video. Its drawing cache is put onto
 * screenshots.
 */
public class MoniterTimeTextview extends TextView {
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public MoniterTimeTextview(Context context) {
        this(context, 0);
    }

    /**
     * @param verticalOffset distance from the top of the parent in px
     */
    public MoniterTimeTextview(Context context, int verticalOffset) {
        super(context);
        setTextColor(getResources().getColor(R.color.overlay_text));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = verticalOffset;
        setLayoutParams(params);
    }

    /**
     * @param time milliseconds since 1970
     */
    public void setTime(long time) {
        setText(format.format(new Date(time)));
    }
}
