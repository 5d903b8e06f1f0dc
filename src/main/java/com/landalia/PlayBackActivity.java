/*
 * Plays one recording over P2P. onCreate picks the file through getFileToPlay(), registers
 * playbackReceiver and starts the playback; the receiver then keeps the pause button and the time
 * text in step with the player. AppState marks a playback as active from onCreate until onDestroy.
 * The back button, the back key and a P2P reject all leave through exitPage(), which stops the
 * playback once and finishes.
 */
package com.landalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.activity.BaseActivity;
import com.landalia.data.Contact;
import com.p2p.core.P2PManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Plays one recording of a camera that is not a panorama one (the extra "contact"): the entry
 * "currentFile" of the extra "playbacklist". It can be paused and resumed; leaving stops it.
 */
public class PlayBackActivity extends BaseActivity implements View.OnClickListener {
    private TextView stateText;
    private ImageView pauseButton;
    /**
     * Follows the state the player reports, not the button presses; onClick reads it to choose
     * resume or pause.
     */
    private boolean paused = false;

    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.PLAYBACK_CHANGE_STATE".equals(action)) {
                int state = intent.getIntExtra("state", 0);
                // States 0 and 1 count as paused and show the play icon; any other state shows the
                // pause icon.
                paused = state == 0 || state == 1;
                pauseButton.setImageResource(paused ? R.drawable.selector_playback_play : R.drawable.selector_playback_pause);
            } else if ("com.soldedex.PLAYBACK_CHANGE_SEEK".equals(action)) {
                int current = intent.getIntExtra("current", 0);
                int max = intent.getIntExtra("max", 0);
                // Seconds become mm:ss with no hour field: current 125 and max 3600 show "02:05 /
                // 60:00".
                stateText.setText(String.format(Locale.US, "%02d:%02d / %02d:%02d", current / 60, current % 60,
                        max / 60, max % 60));
            } else if ("com.soldedex.P2P_REJECT".equals(action)) {
                // A reject ends the playback page.
                exitPage();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        // Read before the views are set up; a subclass may override it to name another file.
        String file = getFileToPlay();
        ((TextView) findViewById(R.id.tx_playback_file)).setText(file);
        stateText = (TextView) findViewById(R.id.tx_playback_time);
        pauseButton = (ImageView) findViewById(R.id.iv_playback_pause);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.iv_playback_back).setOnClickListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soldedex.PLAYBACK_CHANGE_STATE");
        filter.addAction("com.soldedex.PLAYBACK_CHANGE_SEEK");
        filter.addAction("com.soldedex.P2P_REJECT");
        // Not exported: from API 33 by its flag, before that by the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playbackReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playbackReceiver, filter, "com.soldedex.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        AppState.setPlaybackActive(true);
        Contact contact = (Contact) getIntent().getSerializableExtra("contact");
        // If the start fails, the time text shows the error and the page stays open.
        if (!P2PManager.getInstance().startPlayback(contact.contactId, file, null)) {
            stateText.setText(R.string.playback_open_failed);
        }
    }

    /**
     * The recording this screen plays.
     */
    protected String getFileToPlay() {
        ArrayList<String> files = getIntent().getStringArrayListExtra("playbacklist");
        int index = getIntent().getIntExtra("currentFile", 0);
        // Falls back to the "currentFileName" extra when the list is absent or the index is out of
        // range, for example index 3 in a list of 3.
        return files != null && index >= 0 && index < files.size() ? files.get(index)
                : getIntent().getStringExtra("currentFileName");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_playback_pause:
                // The button only sends the request; the icon changes when PLAYBACK_CHANGE_STATE
                // arrives.
                if (paused) {
                    P2PManager.getInstance().resumePlayback();
                } else {
                    P2PManager.getInstance().pausePlayback();
                }
                break;
            case R.id.iv_playback_back:
                exitPage();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    private void exitPage() {
        // Guarded so stopPlayback is sent only once, even when back and a reject both arrive.
        if (!isFinishing()) {
            P2PManager.getInstance().stopPlayback();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(playbackReceiver);
        AppState.setPlaybackActive(false);
        super.onDestroy();
    }

    @Override
    public int getPageId() {
        return 81;
    }
}
