// Stand-in for the camera device SDK: base of the panorama playback view. It hosts the Unity
// panorama scene through com.CalteLor.PanoSDK and plays a device recording through P2PManager:
// initPanoView opens the file the intent names ("playbacklist", "currentFile") on its device
// ("contact"), the playback controls go to P2PManager (whose listener reports state and
// position), and the recording's time and state come back through onTimeUpdate and
// onPlayStateChanged.
package com.p2p.core.pano;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.CalteLor.OnPictureSavedListener;
import com.CalteLor.OnPreviewIsReadyListener;
import com.CalteLor.PanoSDK;
import com.landalia.data.Contact;
import com.p2p.core.P2PManager;

import java.util.ArrayList;

public abstract class BasePanoPlayBackActivity extends Activity {
    private PanoParentRelativelayout parentLayout;

    private final P2PManager.PlaybackObserver playbackObserver = new P2PManager.PlaybackObserver() {
        @Override
        public void onPlaybackTime(long timeStamp) {
            onTimeUpdate(timeStamp);
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            onPlayStateChanged(state);
        }
    };

    private final OnPreviewIsReadyListener previewReadyListener = new OnPreviewIsReadyListener() {
        @Override
        public void OnPreviewIsReady() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPlayerReady();
                }
            });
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

    public abstract PanoParentRelativelayout findParentLayout();

    public abstract void onPanoViewCreated();

    public abstract int getActivityType();

    public abstract int getPanoType();

    /** Called before a picture of the panorama is taken. */
    public abstract void prepareSnapshot(int width, int height);

    public abstract void handlePictureSaved(boolean isSuccess, String path);

    public abstract void onParentClick(View v);

    public abstract void onPlaybackReleased();

    protected abstract void onPlaybackError(boolean result, int errorCode);

    protected abstract void onPlayerReady();

    protected abstract void onPlayerReleased();

    protected abstract void onTimeUpdate(long timeStamp);

    protected abstract void onPlayStateChanged(int status);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PanoSDK.setOnPreviewIsReadyListener(previewReadyListener);
        PanoSDK.setOnPictureSavedListener(pictureSavedListener);
    }

    /** The stand-in scene shows every panorama type alike. */
    protected void setPanoType(int type) {
    }

    /** Sets up the panorama view in the parent layout and starts the file the intent names. */
    protected void initPanoView() {
        parentLayout = findParentLayout();
        if (parentLayout != null) {
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onParentClick(v);
                }
            });
        }
        onPanoViewCreated();
        PanoSDK.setOrientation(getResources().getConfiguration().orientation);
        PanoSDK.startPreview();
        ArrayList<String> files = getIntent().getStringArrayListExtra("playbacklist");
        int index = getIntent().getIntExtra("currentFile", 0);
        if (files != null && index >= 0 && index < files.size()) {
            openRecordFile(files.get(index));
        }
    }

    /** Opens a recording of the device (the intent's "contact") and plays it; false if it can't be opened. */
    protected boolean openRecordFile(String file) {
        Contact contact = (Contact) getIntent().getSerializableExtra("contact");
        boolean opened = P2PManager.getInstance().startPlayback(contact == null ? null : contact.contactId, file,
                playbackObserver);
        if (!opened) {
            onPlaybackError(false, -1);
        }
        return opened;
    }

    protected boolean prepareRecordFile(String file) {
        return openRecordFile(file);
    }

    protected void resumePlayback() {
        P2PManager.getInstance().resumePlayback();
    }

    protected void pausePlayback() {
        P2PManager.getInstance().pausePlayback();
    }

    protected void seekPlayback(int position) {
        P2PManager.getInstance().seekPlayback(position);
    }

    protected void fastForward(int position) {
        P2PManager.getInstance().fastPlayback(true, position);
    }

    /** Leaves fast play at position. */
    protected void fastRewind(int position) {
        P2PManager.getInstance().fastPlayback(false, position);
    }

    protected void stopFastPlay() {
        P2PManager.getInstance().fastPlayback(false, -1);
    }

    /** Saves the panorama picture to fileName; the result comes to handlePictureSaved. */
    protected void takeScreenshot(int id, String fileName) {
        int width = parentLayout != null ? parentLayout.getWidth() : 0;
        int height = parentLayout != null ? parentLayout.getHeight() : 0;
        prepareSnapshot(width, height);
        PanoSDK.saveTexture(fileName);
    }

    /** The playback was cut off: the panorama preview stops. */
    public void onPlaybackInterrupted() {
        PanoSDK.stopPreview();
    }

    /** Back pressed; 0 = handled here. */
    protected int handleBack() {
        return 0;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onDestroy() {
        PanoSDK.stopPreview();
        onPlaybackReleased();
        onPlayerReleased();
        if (PanoSDK.getOnPreviewIsReadyListener() == previewReadyListener) {
            PanoSDK.setOnPreviewIsReadyListener(null);
        }
        if (PanoSDK.getOnPictureSavedListener() == pictureSavedListener) {
            PanoSDK.setOnPictureSavedListener(null);
        }
        super.onDestroy();
    }
}
