// Replacement for the picture viewer library's page adapter (com.lib.scaleimage.PhotoViewAdapter):
// one page per local record; a picture page shows the image, a video page a play button.
package com.lib.scaleimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalia.entity.LocalRec;

import java.io.File;
import java.util.List;

public class PhotoViewAdapter extends PagerAdapter {

    public interface OnVideoClickListener {
        void playVideo(File file);
    }

    private final Context context;
    /** The caller's list, kept by reference: its removals show after notifyDataSetChanged(). */
    private final List<LocalRec> recs;
    private PhotoViewListener photoViewListener;
    private OnVideoClickListener onVideoClickListener;
    private boolean videoPlaying;

    /** The flag passed by the viewer has no use in this replacement. */
    public PhotoViewAdapter(Context context, List<LocalRec> recs, boolean flag) {
        this.context = context;
        this.recs = recs;
    }

    public void setPhotoViewListener(PhotoViewListener photoViewListener) {
        this.photoViewListener = photoViewListener;
    }

    public void setOnVideoClickListener(OnVideoClickListener onVideoClickListener) {
        this.onVideoClickListener = onVideoClickListener;
    }

    /** While a video plays over the pager, video pages hide their play button. */
    public void setVideoPlaying(boolean videoPlaying) {
        this.videoPlaying = videoPlaying;
    }

    @Override
    public int getCount() {
        return recs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** Pages are rebuilt on every notifyDataSetChanged(), so deletions and the play state show. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final LocalRec rec = recs.get(position);
        FrameLayout page = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (rec.type == LocalRec.Type.TypeVideo) {
            image.setImageBitmap(ThumbnailUtils.createVideoThumbnail(rec.file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND));
            if (!videoPlaying) {
                TextView play = new TextView(context);
                play.setText("Play");
                play.setTextSize(32);
                page.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onVideoClickListener != null) {
                            onVideoClickListener.playVideo(rec.file);
                        }
                    }
                });
            }
        } else {
            image.setImageBitmap(decodeSampled(rec.file, context.getResources().getDisplayMetrics().widthPixels));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (photoViewListener != null) {
                        photoViewListener.onExit();
                    }
                }
            });
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** The picture scaled down by powers of two to about the screen width. */
    private static Bitmap decodeSampled(File file, int targetWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        while (targetWidth > 0 && options.outWidth / (sample * 2) >= targetWidth) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
