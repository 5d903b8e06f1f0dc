// Stand-in for the Unity movie-texture plugin (com.EasyMovieTexture.EasyMovieTexture): keeps the
// preview texture and its size.
package com.EasyMovieTexture;

import android.graphics.SurfaceTexture;

public class EasyMovieTexture {

    private static int videoWidth;
    private static int videoHeight;
    private static SurfaceTexture surfaceTexture;

    public static synchronized void SetVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    public static synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(0);
            if (videoWidth > 0 && videoHeight > 0) {
                surfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);
            }
        }
        return surfaceTexture;
    }

    public static synchronized int getVideoWidth() {
        return videoWidth;
    }

    public static synchronized int getVideoHeight() {
        return videoHeight;
    }
}
