// Stand-in for the vendor's cloud client library: one page of ApiManager.loadDevices. deviceInfo is
// the page in the DeviceInfoCastUtils format; responeCount (sic) is the number of devices in it.
package com.libhttp.entity;

public class LoadDeviceResult extends HttpResult {

    private String lastUpgradeFlag;
    private String deviceInfo;
    private String responeCount;

    public String getLastUpgradeFlag() {
        return lastUpgradeFlag;
    }

    public void setLastUpgradeFlag(String lastUpgradeFlag) {
        this.lastUpgradeFlag = lastUpgradeFlag;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getResponeCount() {
        return responeCount;
    }

    public void setResponeCount(String responeCount) {
        this.responeCount = responeCount;
    }
}
