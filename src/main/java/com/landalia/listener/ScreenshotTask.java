/*
 * Merges an overlay bitmap into a screenshot file on a background thread, then reports success on
 * the main thread. A file that can't be decoded yields false and no message. A null or recycled
 * overlay yields true without touching the file, so the handler is still told the screenshot was
 * saved.
 */
package com.landalia.listener;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws the time overlay onto a saved screenshot and writes it back to the same file. When done,
 * message 1000 goes to the handler.
 */
public class ScreenshotTask extends AsyncTask<String, Void, Boolean> {
    /**
     * What value of the message sent to the handler after a successful save.
     */
    public static final int MSG_SAVED = 1000;
    private final Handler handler;
    private final Bitmap overlay;

    public ScreenshotTask(Handler handler, Bitmap overlay) {
        this.handler = handler;
        this.overlay = overlay;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        String path = paths[0];
        Bitmap picture = BitmapFactory.decodeFile(path);
        if (picture == null) {
            return false;
        }
        if (overlay == null || overlay.isRecycled()) {
            return true;
        }
        // Bitmaps from decodeFile are immutable by default, and a Canvas needs a mutable bitmap,
        // so the picture is copied before drawing.
        Bitmap merged = picture.copy(Bitmap.Config.ARGB_8888, true);
        // The overlay is drawn at the top-left corner with no scaling.
        new Canvas(merged).drawBitmap(overlay, 0, 0, null);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // Overwrites the source path as JPEG at quality 90; the result is whatever compress
            // reports.
            return merged.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        // Runs on the main thread after doInBackground, so the handler receives the message only
        // on a true result.
        if (saved) {
            handler.sendEmptyMessage(MSG_SAVED);
        }
    }
}
