// Stand-in for the vendor's cloud client library: reply to ApiManager.checkAppUpdate. updateFlag 1
// means a newer app version is out; verionMsg (sic) holds its notes, '|'-separated.
package com.libhttp.entity;

public class AppUpdateResult extends HttpResult {

    private int updateFlag;
    private String versionNO;
    private String verionMsg;
    private String URL;

    public int getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(int updateFlag) {
        this.updateFlag = updateFlag;
    }

    public String getVersionNO() {
        return versionNO;
    }

    public void setVersionNO(String versionNO) {
        this.versionNO = versionNO;
    }

    public String getVerionMsg() {
        return verionMsg;
    }

    public void setVerionMsg(String verionMsg) {
        this.verionMsg = verionMsg;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }
}
