// Stand-in for the vendor's cloud client library: reply to ApiManager.lockDeviceBindMaster. guestKey
// is the visitor key kept from an earlier bind by the same master, or "".
package com.libhttp.entity;

public class LockDeviceBindMasterResult extends HttpResult {

    private String guestKey = "";

    public String getGuestKey() {
        return guestKey;
    }

    public void setGuestKey(String guestKey) {
        this.guestKey = guestKey;
    }
}
