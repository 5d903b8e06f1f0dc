package com.landalia.listener;

import com.libhttp.entity.DeviceSync;

import java.util.List;

public interface DeviceLoadCallback {
    /**
     * @param devices the local devices, null when there are none
     */
    void onDevicesLoaded(List<DeviceSync> devices, int upgradeFlag);
}
