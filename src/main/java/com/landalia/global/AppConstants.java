package com.landalia.global;

import android.os.Environment;

public class AppConstants {

    /**
     * Folders of the album: recordings go to VIDEO_DIR/accountId/contactId/, screenshots to SCREENSHOT_DIR.
     */
    public static class StoragePaths {
        public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/soldedex";
        public static final String SCREENSHOT_DIR = ROOT_DIR + "/screenshot";
        public static final String VIDEO_DIR = ROOT_DIR + "/videorecord";
    }
}
