// Stand-in for the vendor's cloud client library: the request of ApiManager.deviceBindMaster. token
// is the visitor password encoded for the master's user id; the cloud keeps it for later shares.
package com.libhttp.request;

import com.libhttp.entity.DeviceSync;

public class MasterDeviceSync {

    private String token;
    private DeviceSync deviceSync;

    public MasterDeviceSync(String token, DeviceSync deviceSync, String syncVersion, int syncType) {
        this.token = token;
        this.deviceSync = deviceSync;
    }

    public String getToken() {
        return token;
    }

    public DeviceSync getDeviceSync() {
        return deviceSync;
    }
}
