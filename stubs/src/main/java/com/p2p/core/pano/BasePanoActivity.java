// Stand-in for the camera device SDK: base of the live panorama view. It hosts the Unity
// panorama scene through com.CalteLor.PanoSDK and the live stream of P2PManager: when the scene
// is ready it calls initAfterSdkReady (the subclass connects), starts the preview when the stream
// is ready (onP2pReady), reports the stream time each second (onTimeChanged) and what the stream
// delivered in each second that passed (onBitRateChanged), hands saved pictures to
// handlePictureSaved and taps on the parent layout to onParentClick.
package com.p2p.core.pano;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.CalteLor.OnPictureSavedListener;
import com.CalteLor.OnPreviewIsReadyListener;
import com.CalteLor.OnSDKIsReadyListener;
import com.CalteLor.PanoSDK;
import com.p2p.core.P2PManager;

public abstract class BasePanoActivity extends Activity {
    /** Anchor for popups: the panorama parent layout (or the window's decor view). */
    protected View anchorView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean sdkReady = false;
    private boolean ticking = false;

    private final Runnable timeTick = new Runnable() {
        @Override
        public void run() {
            if (ticking) {
                onTimeChanged(System.currentTimeMillis());
                // The stand-in stream carries no video: it delivers 0 KB a second.
                onBitRateChanged(0);
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final OnSDKIsReadyListener sdkReadyListener = new OnSDKIsReadyListener() {
        @Override
        public void OnSDKIsReady() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!sdkReady && !isFinishing()) {
                        sdkReady = true;
                        initAfterSdkReady();
                    }
                }
            });
        }
    };

    private final OnPreviewIsReadyListener previewReadyListener = new OnPreviewIsReadyListener() {
        @Override
        public void OnPreviewIsReady() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedStart();
                    }
                }
            }, 500);
        }
    };

    private final OnPictureSavedListener pictureSavedListener = new OnPictureSavedListener() {
        @Override
        public void OnPictureSaved(final int errCode, final String path) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handlePictureSaved(errCode == 0, path);
                }
            });
        }
    };

    public abstract PanoParentRelativelayout createParentLayout();

    /** Called once the panorama scene is ready. */
    public abstract void initAfterSdkReady();

    public abstract void handlePictureSaved(boolean success, String path);

    public abstract int getPreviewMode();

    /** Called shortly after the preview has started. */
    public abstract void onDelayedStart();

    public abstract void onParentClick(View v);

    /** Called before a picture of the panorama is taken. */
    public abstract void prepareSnapshot(int serialId, int modeId);

    public abstract int getPanoSize();

    protected abstract void onTimeChanged(long timestamp);

    protected abstract void onBitRateChanged(int bitRate);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PanoSDK.setOnSDKIsReadyListener(sdkReadyListener);
        PanoSDK.setOnPreviewIsReadyListener(previewReadyListener);
        PanoSDK.setOnPictureSavedListener(pictureSavedListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        PanoParentRelativelayout parent = createParentLayout();
        if (parent != null) {
            anchorView = parent;
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onParentClick(v);
                }
            });
        } else {
            anchorView = getWindow().getDecorView();
        }
        PanoSDK.setOrientation(getResources().getConfiguration().orientation);
        // The scene is loaded with the activity: tell the SDK listener it is ready.
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnSDKIsReadyListener listener = PanoSDK.getOnSDKIsReadyListener();
                if (listener != null) {
                    listener.OnSDKIsReady();
                }
            }
        });
    }

    /** Back to the state before a stream: no time reports until the stream is ready again. */
    protected void initPlayState() {
        ticking = false;
        handler.removeCallbacks(timeTick);
    }

    /** The stream is ready: start the panorama preview and the time and bit rate reports. */
    protected void onP2pReady() {
        PanoSDK.startPreview();
        if (!ticking) {
            ticking = true;
            handler.post(timeTick);
        }
    }

    /** Nothing is being recorded when a stream starts; recording runs through P2PManager. */
    protected void initRecordState() {
    }

    protected void setOrientationMode(int activityInfoOrientation) {
        setRequestedOrientation(activityInfoOrientation);
    }

    /** Intercom: true = the phone's microphone is off. */
    protected void setMute(boolean mute) {
        P2PManager.getInstance().setTalk(!mute);
    }

    protected void setWideAngleTour(boolean on) {
        PanoSDK.setWideAngleTour(on);
    }

    protected void setShowMode(String mode) {
        PanoSDK.setShowMode(mode);
    }

    /** Height of the status bar, which overlays the top of the view. */
    protected int getVerticalOffset() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /** The user leaves the view. */
    public void onExitRequested() {
        initPlayState();
        PanoSDK.stopPreview();
    }

    @Override
    public void onBackPressed() {
        onExitRequested();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PanoSDK.setOrientation(newConfig.orientation);
    }

    @Override
    protected void onDestroy() {
        initPlayState();
        PanoSDK.stopPreview();
        if (PanoSDK.getOnSDKIsReadyListener() == sdkReadyListener) {
            PanoSDK.setOnSDKIsReadyListener(null);
        }
        if (PanoSDK.getOnPreviewIsReadyListener() == previewReadyListener) {
            PanoSDK.setOnPreviewIsReadyListener(null);
        }
        if (PanoSDK.getOnPictureSavedListener() == pictureSavedListener) {
            PanoSDK.setOnPictureSavedListener(null);
        }
        super.onDestroy();
    }
}
