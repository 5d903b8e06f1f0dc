package com.landalia.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.soldedex.R;

/**
 * The video area. Overlays are added to it; after a screenshot it shows the picture as a small
 * thumbnail in the lower left corner, which opens the picture when tapped.
 */
public class RelativeP2PView extends RelativeLayout {
    private static final int THUMB_WIDTH_PX = 160;
    private ImageView captureView;
    private String capturePath;
    private ScreenshotListener screenshotListener;

    public RelativeP2PView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The thumbnail is a quarter of the view's width (THUMB_WIDTH_PX before layout) times scale,
     * in the picture's proportions in landscape and square in portrait.
     */
    public void showCapture(String path, int orientation, float scale) {
        capturePath = path;
        if (captureView == null) {
            captureView = new ImageView(getContext());
            captureView.setId(R.id.iv_capture_thumb);
            captureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            captureView.setBackgroundResource(R.drawable.monitor_capture_frame);
            captureView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (screenshotListener != null) {
                        screenshotListener.onScreenshotClick(capturePath);
                    }
                }
            });
        } else {
            removeView(captureView);
        }
        int width = (int) ((getWidth() > 0 ? getWidth() / 4 : THUMB_WIDTH_PX) * scale);
        int height = orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? width * 9 / 16 : width;
        LayoutParams params = new LayoutParams(width, height);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(captureView, params);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        captureView.setImageBitmap(BitmapFactory.decodeFile(path, options));
        captureView.setVisibility(VISIBLE);
    }

    public void setScreenShotListener(ScreenshotListener listener) {
        this.screenshotListener = listener;
    }

    public interface ScreenshotListener {
        void onScreenshotClick(String path);
    }
}
