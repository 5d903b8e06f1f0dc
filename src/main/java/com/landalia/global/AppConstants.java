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

    public enum NetworkType {
        NETWORK_WIFI, NETWORK_MOBILE, NETWORK_NONE
    }

    /**
     * Id of the signed-in account (Account.three_number); "" when signed out.
     */
    public static String accountId = "";

    public static NetworkType networkType = NetworkType.NETWORK_NONE;

    public static final int DEFAULT_SOURCE = 0;

    public static final String DEVICE_SYNC_KEY = "device_sync_key";
}
