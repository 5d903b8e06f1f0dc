// Stand-in for the vendor's cloud client library: one device record of an account's cloud device
// list (device sync). groupID defaults to "0" and the cloud keeps whatever the app sends.
package com.libhttp.entity;

public class DeviceSync extends HttpResult {

    private String deviceID;
    private String secretKey;
    private String deviceInfoVersion;
    private String dropFlag;
    private String groupID = "0";
    private String modifyTime;
    private String permission;
    private String remarkName;

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getDeviceInfoVersion() {
        return deviceInfoVersion;
    }

    public void setDeviceInfoVersion(String deviceInfoVersion) {
        this.deviceInfoVersion = deviceInfoVersion;
    }

    public String getDropFlag() {
        return dropFlag;
    }

    public void setDropFlag(String dropFlag) {
        this.dropFlag = dropFlag;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }
}
