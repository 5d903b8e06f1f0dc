// Stand-in for the vendor's cloud client library: reply to ApiManager.getSharedDeviceInfo, the
// device a share link opens for the visitor. guestKey is the visitor password, encoded for the
// visitor's own user id.
package com.libhttp.entity;

public class GetSharedDeviceInfoResult extends HttpResult {

    private String guestKey;
    private String deviceID;
    private String permission;
    private String deviceRemarkName;

    public String getGuestKey() {
        return guestKey;
    }

    public void setGuestKey(String guestKey) {
        this.guestKey = guestKey;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getDeviceRemarkName() {
        return deviceRemarkName;
    }

    public void setDeviceRemarkName(String deviceRemarkName) {
        this.deviceRemarkName = deviceRemarkName;
    }
}
