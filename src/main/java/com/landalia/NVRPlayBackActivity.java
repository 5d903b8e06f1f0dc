package com.landalia;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Plays the recording of one channel (the extra "chinnal", 0 to 3) of the NVR (the extra "contact"):
 * the NVR names it by the channel's number.
 */
public class NVRPlayBackActivity extends PlayBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(com.soldedex.R.id.tx_playback_file)).setText(
                getString(com.soldedex.R.string.nvr_channel, getFileToPlay()));
    }

    @Override
    protected String getFileToPlay() {
        return String.valueOf(getIntent().getIntExtra("chinnal", 0));
    }

    @Override
    public int getPageId() {
        return 83;
    }
}
