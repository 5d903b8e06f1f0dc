/*
 * Loads image files downscaled toward a target size, transforms bitmaps (rounded corners,
 * grayscale), turns a Uri into a file path, and writes bitmaps out as JPEG. Downscaled loading
 * reads the file twice. decodeBounds reads only the dimensions, calculateInSampleSize turns them
 * into a subsampling factor, and decodeSampledBitmap then decodes the pixels with that factor.
 * toRoundedCorners and toGrayscale recycle the bitmap they are given, so callers must switch to
 * the returned bitmap.
 */
package com.landalia.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BitmapUtil {
    /**
     * Returns null if the file can't be opened or the decoder can't read it, and the file is
     * closed in every case. A sampleSize of 4 gives about a quarter of the original width and
     * height.
     */
    static public Bitmap decodeSampledBitmap(String pathName, int sampleSize) {

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inDither = false;
        options.inSampleSize = sampleSize;
        RandomAccessFile accessFile = null;

        try {
            accessFile = new RandomAccessFile(pathName, "r");
            bitmap = BitmapFactory.decodeFileDescriptor(
                    accessFile.getFD(), null, options);
        } catch (IOException e) {
        } finally {
            if (accessFile != null)
                try {
                    accessFile.close();
                } catch (IOException e) {
                }
        }
        return bitmap;
    }

    static public Point decodeBounds(String pathName) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, only outWidth and outHeight are filled in, and no pixel memory is
        // allocated.
        options.inJustDecodeBounds = true;

        RandomAccessFile accessFile = null;
        Point bounds = null;

        try {
            accessFile = new RandomAccessFile(pathName, "r");
            BitmapFactory.decodeFileDescriptor(
                    accessFile.getFD(), null, options);

            // The Point is built whenever the file opened, even if decoding found no image. So
            // only an open or read error gives null bounds.
            bounds = new Point(options.outWidth, options.outHeight);
        } catch (IOException e) {
        } finally {
            if (accessFile != null)
                try {
                    accessFile.close();
                } catch (IOException e) {
                }
        }

        return bounds;
    }

    /**
     * The larger of the two rounded ratios is used, so both sides end at or near the target. For
     * example, bounds 4000x3000 and a target of 1000x1000 give heightRatio 3 and widthRatio 4, so
     * the result is 4. If both sides already fit, the result is 1.
     */
    static public int calculateInSampleSize(Point bounds, int width, int height) {

        int inSampleSize = 1;

        if (bounds.x > width || bounds.y > height) {
            final int heightRatio = Math.round((float) bounds.y / (float) height);
            final int widthRatio = Math.round((float) bounds.x / (float) width);

            inSampleSize = Math.max(heightRatio, widthRatio);
        }
        return inSampleSize;
    }

    static public Bitmap decodeSampledFile(String pathName, int width, int height) {

        // A file that cannot be opened gives null bounds, and so no bitmap.
        Point bounds = decodeBounds(pathName);
        if (bounds == null) {
            return null;
        }
        int sampleSize = calculateInSampleSize(bounds, width, height);

        Bitmap sampledBitmap = decodeSampledBitmap(pathName, sampleSize);
        return sampledBitmap;
    }

    static public Bitmap decodeSampledFile(File file, int width, int height) {
        return decodeSampledFile(file.getAbsolutePath(), width, height);
    }

    /**
     * The output is ARGB_8888 so that the cut corners can be transparent. The input bitmap is
     * recycled and must not be used afterwards.
     */
    static public Bitmap toRoundedCorners(Bitmap bitmap, float cornerRadius) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.WHITE);

        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas maskCanvas = new Canvas(mask);
        maskCanvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, maskPaint);

        // DST_IN keeps the image already drawn only where the white mask covers it, which clears
        // the pixels outside the rounded rectangle.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(combined);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        bitmap.recycle();
        mask.recycle();
        return combined;
    }

    static public String getRealPathFromUri(Context context, Uri uri) {

        String result = null;
        if (uri != null) {
            result = uri.getPath();
            if (result == null || !uri.toString().toLowerCase().startsWith("file://")) {
                Cursor cursor = context.getContentResolver().query(uri, null,
                        null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex(MediaColumns.DATA);
                    if (idx != -1 && cursor.getCount() > 0) {
                        result = cursor.getString(idx);
                    }
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * 保存 Bitmap 为 jpg 图片
     *
     * @param path 保存的文件夹路径
     * @param filename 保存的文件名
     */
    static public void saveBitmap(Bitmap bitmap, String path, String filename) {
        // If the folder can't be created, opening the stream throws FileNotFoundException, which
        // is only printed, and nothing is written.
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(dir, filename);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            // Quality 100 is the highest JPEG setting. An existing file with this name is
            // overwritten. Errors are printed, not thrown, so the caller can't tell whether the
            // save succeeded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A color matrix with saturation 0 turns each pixel gray. The RGB_565 result has no alpha
     * channel, and the input bitmap is recycled.
     */
    static public Bitmap toGrayscale(Bitmap bmpOriginal) {
        int height = bmpOriginal.getHeight();

        Bitmap bmpGrayscale = Bitmap.createBitmap(
                bmpOriginal.getWidth(), height, Bitmap.Config.RGB_565);

        Canvas c = new Canvas(bmpGrayscale);

        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);

        bmpOriginal.recycle();
        return bmpGrayscale;
    }

    /**
     * Multiplies by 1/32 and truncates, so 1024 gives 32 and 31 gives 0.
     */
    static public int toThumbnailSize(int size) {
        return (int) (size * 0.03125f);
    }
}
