// Stand-in for the vendor's cloud client library: reply to the device-sync writes of ApiManager
// (addDevice, addDevices, updateDevice, deleteDevice).
package com.libhttp.entity;

public class OptionDeviceResult extends HttpResult {

    private String lastUpgradeFlag;

    public String getLastUpgradeFlag() {
        return lastUpgradeFlag;
    }

    public void setLastUpgradeFlag(String lastUpgradeFlag) {
        this.lastUpgradeFlag = lastUpgradeFlag;
    }
}
