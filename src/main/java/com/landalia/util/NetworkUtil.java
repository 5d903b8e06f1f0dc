/*
 * Queries connectivity and manages Wi-Fi through system services obtained from the application
 * context. The static checks read the active network. The instance methods go through a shared
 * WifiManager lookup to read the connection and scan results, and to join a network.
 * getConnectedSsid strips the quotes Android puts around SSIDs, and isConnectedTo compares against
 * that stripped name.
 */
package com.landalia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.landalia.global.MyApp;

import java.util.List;

/**
 * Wi-Fi and connectivity through the application context.
 */
public class NetworkUtil {

    private static NetworkUtil instance;

    public static synchronized NetworkUtil getInstance() {
        if (instance == null) {
            instance = new NetworkUtil();
        }
        return instance;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which the callers treat as not connected.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // True only for a connected network whose type is Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private WifiManager wifi() {
        return (WifiManager) MyApp.app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiInfo getConnectionInfo() {
        return wifi().getConnectionInfo();
    }

    public List<ScanResult> getScanResults() {
        return wifi().getScanResults();
    }

    /**
     * @return the SSID without quotes, or null when not on Wi-Fi
     */
    public String getConnectedSsid() {
        WifiInfo info = wifi().getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        String ssid = info.getSSID();
        // Strips surrounding quotes, so "\"Home\"" becomes Home. A lone quote character or an
        // unquoted value is returned unchanged.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public boolean isConnectedTo(String ssid) {
        // A null ssid is never a match.
        return ssid != null && ssid.equals(getConnectedSsid());
    }

    /**
     * Joins the network.
     *
     * @param type 0 open, 1 WEP, 2 WPA; WPA with an empty password joins as open (device hotspots)
     */
    public void connectWifi(String ssid, String pwd, int type) throws Exception {
        WifiManager wm = wifi();
        // Wi-Fi is switched on first when it is off.
        if (!wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
        }
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID wrapped in quotes.
        config.SSID = "\"" + ssid + "\"";
        // An empty password joins as open whatever the type, so WEP with no key is also open.
        if (type == 0 || TextUtils.isEmpty(pwd)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 1) {
            // The quotes mark the WEP key as ASCII text rather than hex.
            config.wepKeys[0] = "\"" + pwd + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            // The quotes mark the pre-shared key as a passphrase.
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        int netId = wm.addNetwork(config);
        // addNetwork returns -1 on failure.
        if (netId == -1) {
            throw new Exception("cannot add network " + ssid);
        }
        // Passing true also disables the other configured networks so this one is chosen.
        if (!wm.enableNetwork(netId, true)) {
            throw new Exception("cannot join network " + ssid);
        }
        wm.reconnect();
    }
}
