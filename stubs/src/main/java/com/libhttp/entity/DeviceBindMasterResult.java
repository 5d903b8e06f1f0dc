// Stand-in for the vendor's cloud client library: reply to ApiManager.deviceBindMaster.
package com.libhttp.entity;

public class DeviceBindMasterResult extends HttpResult {

    private String lastUpgradeFlag;

    public String getLastUpgradeFlag() {
        return lastUpgradeFlag;
    }

    public void setLastUpgradeFlag(String lastUpgradeFlag) {
        this.lastUpgradeFlag = lastUpgradeFlag;
    }
}
