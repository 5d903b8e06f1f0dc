package com.landalia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soldedex.R;
import com.landalia.util.CommonUtils;

import java.util.List;

/**
 * Covers the video area until the first frame: the device's newest screenshot, or a plain
 * picture when there is none.
 */
public class HeaderView extends ImageView {

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initHeader() {
        setScaleType(ScaleType.CENTER_CROP);
        setImageResource(R.drawable.monitor_header_default);
    }

    public void updateImage(String contactId) {
        List<String> captures = CommonUtils.getCapturePaths(contactId, 1);
        if (captures != null && !captures.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(captures.get(0));
            if (bitmap != null) {
                setImageBitmap(bitmap);
            }
        }
    }
}
