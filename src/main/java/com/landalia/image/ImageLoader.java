package com.landalia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.landalia.util.BitmapUtil;

/**
 * Puts images into ImageViews, with rounded corners.
 */
public class ImageLoader {

    private static ImageLoader instance;
    private Context context;

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Shows the resource's bitmap with the given corner radius (px), or the placeholder when the
     * resource is not a bitmap.
     */
    public void loadImage(int resId, ImageView target, int cornerRadius, int placeholderRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap == null) {
            target.setImageResource(placeholderRes);
        } else {
            target.setImageBitmap(BitmapUtil.toRoundedCorners(bitmap, cornerRadius));
        }
    }
}
