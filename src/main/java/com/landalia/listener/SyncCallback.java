package com.landalia.listener;

import com.libhttp.entity.DeviceSync;
import com.libhttp.entity.LoadDeviceResult;

import java.util.List;

/**
 * Progress of a cloud device sync.
 */
public abstract class SyncCallback {

    public abstract void onStart();

    public abstract void onError(String errorCode, Throwable e);

    public abstract void onFinish();

    public void onLoadResult(LoadDeviceResult result) {
    }

    /**
     * @param devices the devices saved or sent, null when the cloud list did not change
     */
    public void onDevicesUpdated(List<DeviceSync> devices) {
    }
}
