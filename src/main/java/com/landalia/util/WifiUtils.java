package com.landalia.util;

import android.text.TextUtils;

/**
 * Tells a device hotspot from an ordinary Wi-Fi network. A camera in AP mode names its hotspot
 * AP_PREFIX followed by its numeric device id, for example "AP_3201234".
 */
public class WifiUtils {

    private static final String AP_PREFIX = "AP_";

    public static boolean isDeviceApSsid(String ssid) {
        return ssid != null && ssid.startsWith(AP_PREFIX) && CommonUtils.isNumeric(ssid.substring(AP_PREFIX.length()));
    }

    /**
     * The device id inside a hotspot name, or null for any other name.
     */
    public static String getApDeviceId(String ssid) {
        return isDeviceApSsid(ssid) ? ssid.substring(AP_PREFIX.length()) : null;
    }

    /**
     * A name the phone can't configure a device with: none, unknown, or a device hotspot.
     */
    public static boolean isInvalidWifiName(String ssid) {
        return TextUtils.isEmpty(ssid) || ssid.equals("<unknown ssid>") || ssid.equals("0x")
                || isDeviceApSsid(ssid);
    }
}
