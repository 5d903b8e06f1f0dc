/*
 * Pushes single-device changes built from a Contact to the server and records the upgrade flag
 * each reply carries. pushDevice sends an update, pushNewDevice sends an add with device info
 * version "0", and removeDevice deletes by ID and modify time. Every reply or error passes through
 * handleResult, which stores the server's flag on success and 0 otherwise.
 */
package com.landalia.devicesync;

import com.landalia.data.Contact;
import com.landalia.global.MyApp;
import com.landalia.util.DeviceSyncUtil;
import com.landalia.util.UpgradePrefs;
import com.libhttp.entity.DeviceSync;
import com.libhttp.entity.OptionDeviceResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;

public class DeviceSyncUploader {

    /**
     * Created lazily by getInstance without locking; the class holds no other state.
     */
    private static DeviceSyncUploader instance;

    private DeviceSyncUploader() {
    }

    public static DeviceSyncUploader getInstance() {
        if (instance == null)
            instance = new DeviceSyncUploader();
        return instance;
    }

    /**
     * 更新设备
     */
    public void pushDevice(Contact contact) {
        if (contact == null) return;
        DeviceSync deviceSync = DeviceSyncUtil.toDeviceSync(contact);
        deviceSync.setModifyTime(contact.getModifyTime());
        ApiManager.getInstance().updateDevice(deviceSync, new SubscriberListener<OptionDeviceResult>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(OptionDeviceResult optionDeviceResult) {
                com.debug.log.LogUtil.log(""+optionDeviceResult);
                handleResult(optionDeviceResult);
            }

            @Override
            public void onError(String error_code, Throwable e) {
                // A failed request counts as a failure, so the flag is reset to 0 before the error
                // is logged.
                handleResult(null);
                com.debug.log.LogUtil.log("error_code" + error_code);
                com.debug.log.LogUtil.log(""+ e);
            }
        });
    }

    /**
     * 以设备信息版本0上传设备
     */
    public void pushNewDevice(Contact contact) {
        if (contact == null) return;
        DeviceSync deviceSync = DeviceSyncUtil.toDeviceSync(contact);
        deviceSync.setModifyTime(contact.getModifyTime());
        // Identical to pushDevice except for the version "0" marker and the use of addDevice
        // instead of updateDevice.
        deviceSync.setDeviceInfoVersion("0");
        ApiManager.getInstance().addDevice(deviceSync, new SubscriberListener<OptionDeviceResult>(){

            @Override
            public void onStart() {
            }

            @Override
            public void onNext(OptionDeviceResult optionDeviceResult) {
                handleResult(optionDeviceResult);
            }

            @Override
            public void onError(String error_code, Throwable e) {
                handleResult(null);
            }
        });
    }

    /**
     * 删除设备
     */
    public void removeDevice(String deviceId, String modifyTime) {
        ApiManager.getInstance().deleteDevice(deviceId, modifyTime, new SubscriberListener<OptionDeviceResult>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onNext(OptionDeviceResult optionDeviceResult) {
                handleResult(optionDeviceResult);
            }

            @Override
            public void onError(String error_code, Throwable e) {
                handleResult(null);
            }
        });
    }

    /**
     * 保存升级标记符
     */
    public void saveUpgradeFlagValue(int flag) {
        // Writes through the application context from MyApp rather than a caller's context.
        UpgradePrefs.getInstance().setContext(MyApp.app).setUpgradeFlag(flag);
    }

    /**
     * 升级标记符处理
     */
    public void handleResult(OptionDeviceResult result) {
        // Example: code "0" with flag "17" stores 17. Code "0" with flag "abc", any other code, or
        // a failed request (null) all store 0.
        if (result == null) {
            // 请求失败
            saveUpgradeFlagValue(0);
        } else {
            if ("0".equals(result.getError_code())) {
                try {
                    int upgradeFlag = Integer.parseInt(result.getLastUpgradeFlag());
                    saveUpgradeFlagValue(upgradeFlag);
                } catch (Exception e) {
                    e.printStackTrace();
                    saveUpgradeFlagValue(0);
                }
            } else {
                // 出现错误
                saveUpgradeFlagValue(0);
            }
        }
    }
}
