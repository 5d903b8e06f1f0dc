package com.landalia.global;

public class AppConstants2 {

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
