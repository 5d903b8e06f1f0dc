package com.landalia;

/**
 * Plays the recording of one NVR channel, the extra "chinnal" (0 to 3).
 */
public class NVRPlayBackActivity extends PlayBackActivity {

    @Override
    protected String getFileToPlay() {
        return getString(com.soldedex.R.string.nvr_channel, String.valueOf(getIntent().getIntExtra("chinnal", 0)));
    }

    @Override
    public int getPageId() {
        return 83;
    }
}
