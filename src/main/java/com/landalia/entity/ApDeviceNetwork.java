package com.landalia.entity;

import com.p2p.core.P2PManager;

import java.io.Serializable;

/**
 * One AP-mode configuration, handed from screen to screen as the "apDeviceNetwork" extra: the
 * device and its hotspot, the home Wi-Fi it is told to join, the device password made for it and
 * the visitor user password made from the cloud's guest key.
 */
public class ApDeviceNetwork implements Serializable {

    private String deviceId;
    private String apWifiName;
    private String ssidName;
    private String ssidPwd;
    private int ssidType;
    private String deviceUserPwd;
    private String visitorUserPwd;

    public ApDeviceNetwork(String deviceId, String apWifiName, String ssidName, String ssidPwd, int ssidType,
                           String deviceUserPwd, String visitorUserPwd) {
        this.deviceId = deviceId;
        this.apWifiName = apWifiName;
        this.ssidName = ssidName;
        this.ssidPwd = ssidPwd;
        this.ssidType = ssidType;
        this.deviceUserPwd = deviceUserPwd;
        this.visitorUserPwd = visitorUserPwd;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getApWifiName() {
        return apWifiName;
    }

    public String getSsidName() {
        return ssidName;
    }

    public String getSsidPwd() {
        return ssidPwd;
    }

    public int getSsidType() {
        return ssidType;
    }

    public String getDeviceUserPwd() {
        return deviceUserPwd;
    }

    public String getVisitorUserPwd() {
        return visitorUserPwd;
    }

    /**
     * The visitor password in the form the device takes, made from the visitor user password.
     */
    public String getVisitorPwd() {
        if (visitorUserPwd == null || visitorUserPwd.length() == 0) {
            return "";
        }
        return P2PManager.getInstance().encryptPassword(visitorUserPwd);
    }
}
