/*
 * Each showPreview call builds a full-screen image view for the record's file, sets it as the
 * dialog's content and shows the dialog; tapping the image dismisses it.
 */
package com.landalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soldedex.R;
import com.landalia.entity.LocalRec;

/**
 * Shows a saved picture full size; a tap closes it.
 */
public class PhotoPreviewDialog extends Dialog {
    private final LocalRec localRec;

    public PhotoPreviewDialog(Context context, LocalRec localRec) {
        super(context, R.style.PreviewDialog);
        this.localRec = localRec;
    }

    public void showPreview() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Decodes the whole file at full resolution; if decoding fails, BitmapFactory returns null
        // and the view stays empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(localRec.getFile().getPath()));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // setContentView replaces any earlier content, so repeated showPreview calls don't stack
        // images.
        setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        show();
    }
}
