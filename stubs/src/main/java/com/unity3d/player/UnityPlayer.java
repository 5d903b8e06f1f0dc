// Stand-in for the Unity player (com.unity3d.player.UnityPlayer): keeps the last message sent to
// each scene object and answers like the pano scene does (preview ready, picture saved).
package com.unity3d.player;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.CalteLor.OnPictureSavedListener;
import com.CalteLor.OnPreviewIsReadyListener;
import com.CalteLor.PanoSDK;
import com.EasyMovieTexture.EasyMovieTexture;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UnityPlayer {

    /** Scene object name → (method → last argument). */
    private static final Map<String, Map<String, String>> lastMessages = new HashMap<>();

    public static void UnitySendMessage(String gameObject, String method, final String arg) {
        synchronized (lastMessages) {
            Map<String, String> messages = lastMessages.get(gameObject);
            if (messages == null) {
                messages = new HashMap<>();
                lastMessages.put(gameObject, messages);
            }
            messages.put(method, arg);
        }
        if ("StartPreview".equals(method)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    OnPreviewIsReadyListener listener = PanoSDK.getOnPreviewIsReadyListener();
                    if (listener != null) {
                        listener.OnPreviewIsReady();
                    }
                }
            });
        } else if ("SaveTexture".equals(method)) {
            final int errCode = saveTexture(arg);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    OnPictureSavedListener listener = PanoSDK.getOnPictureSavedListener();
                    if (listener != null) {
                        listener.OnPictureSaved(errCode, arg);
                    }
                }
            });
        }
    }

    /** The last argument sent to method on gameObject, or null if none was sent. */
    public static String getLastMessage(String gameObject, String method) {
        synchronized (lastMessages) {
            Map<String, String> messages = lastMessages.get(gameObject);
            return messages == null ? null : messages.get(method);
        }
    }

    /** Writes the preview texture (a plain picture of its size) as a JPEG; 0 on success, -1 on failure. */
    private static int saveTexture(String path) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, EasyMovieTexture.getVideoWidth()),
                Math.max(1, EasyMovieTexture.getVideoHeight()), Bitmap.Config.ARGB_8888);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
