/*
 * Syncs devices both ways between the local contact store and a paged server list. startSync
 * stores the callback and reads local devices through LocalDeviceCache. fetchDevicePage then
 * requests pages of 200, each starting after the last remote ID received, and appends each page to
 * remoteDevices until a short page arrives. reconcile saves the getNewDevices list locally,
 * uploads the getAddedDevices list in one batch, and settles devices present on both sides by
 * modify time. Server replies store the returned upgrade flag through UpgradePrefs, and errors go
 * to the callback.
 */
package com.landalia.devicesync;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.landalia.global.AppConstants;
import com.landalia.global.MyApp;
import com.landalia.listener.DeviceLoadCallback;
import com.landalia.listener.SyncCallback;
import com.landalia.util.DeviceSyncUtil;
import com.landalia.util.UpgradePrefs;
import com.libhttp.entity.DeviceSync;
import com.libhttp.entity.LoadDeviceResult;
import com.libhttp.entity.OptionDeviceResult;
import com.libhttp.subscribers.SubscriberListener;
import com.libhttp.utils.DeviceInfoCastUtils;
import com.p2p.core.network.ApiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备同步管理类
 * <p>
 * 分页获取云端设备列表，并与本地设备比较后双向同步
 */
public class DeviceSyncManager {

    private List<DeviceSync> localDevices = new ArrayList<>();

    /**
     * Collects every page of the server list. beginSync clears it, so a new run's paging does not
     * continue from the previous run's last ID.
     */
    private List<DeviceSync> remoteDevices = new ArrayList<>();

    private List<DeviceSync> addedDevices = new ArrayList<>();

    private List<DeviceSync> newDevices = new ArrayList<>();

    private Context context;

    /**
     * Set by startSync. uploadDevice and deleteDevice report errors through it, so they need
     * startSync to have run first.
     */
    private SyncCallback callback;

    public DeviceSyncManager(Context context) {
        this.context = context;
    }

    public void startSync(SyncCallback callback) {
        this.callback = callback;
        beginSync();
    }

    private void beginSync() {
        callback.onStart();
        remoteDevices.clear();
        loadLocalDevices();
    }

    private void loadLocalDevices() {
        LocalDeviceCache.getInstance().loadDevices(context, new DeviceLoadCallback() {
            @Override
            public void onDevicesLoaded(List<DeviceSync> devices, int upgradeFlag) {
                localDevices.clear();
                if (devices != null && devices.size() > 0)
                    localDevices.addAll(devices);
                // Every page request of this run carries the same joined local IDs. The first page
                // starts from ID "0" with upgrade flag 0.
                String initString = DeviceSyncUtil.joinDeviceIds(devices);
                fetchDevicePage("0", 0, initString);
            }
        });
    }

    /**
     * @param lastId        远端设备列表最后一个设备号
     * @param upgradeFlag   升级标识
     * @param initDeviceIds 本地设备号
     */
    private void fetchDevicePage(String lastId, int upgradeFlag, final String initDeviceIds) {
        // Once remoteDevices holds any device, the start ID comes from its last entry and
        // overrides the lastId argument.
        if (remoteDevices.size() > 0) {
            lastId = remoteDevices.get(remoteDevices.size() - 1).getDeviceID();
        }

        ApiManager.getInstance().loadDevices(lastId, 200, upgradeFlag, initDeviceIds, new SubscriberListener<LoadDeviceResult>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onNext(LoadDeviceResult loadDeviceResult) {
                // Replies arriving after the account ID is cleared are dropped with no callback at
                // all, not even onFinish.
                if (TextUtils.isEmpty(AppConstants.accountId)) return;

                // 正确处理
                if ("0".equals(loadDeviceResult.getError_code())) {
                    callback.onLoadResult(loadDeviceResult);
                }

                //用户凭证无效， 需要退出重新登录
                if ("10902012".equals(loadDeviceResult.getError_code())){
                    // This code only sends the session-error broadcast; no onFinish follows it.
                    Intent intent = new Intent();
                    intent.setAction("com.soldedex.SESSION_ID_ERROR");
                    MyApp.app.sendBroadcast(intent);
                }
                else {
                    // Every other code reaches onFinish below, including codes no branch handles.
                    // 10901004 reconciles with whatever pages were collected so far.
                    if (("1090200E").equals(loadDeviceResult.getError_code())) {
                        callback.onDevicesUpdated(null);
                    } else if ("10901004".equals(loadDeviceResult.getError_code())) {
                        reconcile();
                    } else if ("0".equals(loadDeviceResult.getError_code())) {
                        saveUpgradeFlag(loadDeviceResult.getLastUpgradeFlag());
                        List<DeviceSync> devices = new ArrayList<>();
                        if (!TextUtils.isEmpty(loadDeviceResult.getDeviceInfo()))
                            devices = DeviceInfoCastUtils.getDevices(loadDeviceResult.getDeviceInfo());
                        remoteDevices.addAll(devices);
                        String count = loadDeviceResult.getResponeCount();
                        // A missing count, or the text null in either case shown, is read as 0.
                        // For example, "NULL" becomes 0, which is under 200, so the run
                        // reconciles.
                        if (TextUtils.isEmpty(count) || "null".equals(count) || "NULL".equals(count)) {
                            count = "0";
                        }
                        //每次从服务器获取设备列表数量， 若小于200，则无需再次请求
                        if (Integer.valueOf(count) < 200) {
                            reconcile();
                        } else {
                            //不小于200时， 则继续请求下一页
                            String lastDeviceId = remoteDevices.get(remoteDevices.size() - 1).getDeviceID();
                            fetchDevicePage(lastDeviceId, upgradeFlag, initDeviceIds);
                        }
                    }
                    // Fires once per page reply, so three pages give three onFinish calls. It can
                    // also fire before the uploads and deletes started by reconcile have replied.
                    callback.onFinish();//同步结束回调
                }
            }

            @Override
            public void onError(String error_code, Throwable e) {
                com.debug.log.LogUtil.logError("error_code"+error_code+ "-" + e.toString());
                callback.onError(error_code, e);
            }
        });
    }

    private void reconcile() {
        if (TextUtils.isEmpty(AppConstants.accountId)) return;

        //保存远端有而本地没有的设备
        newDevices = getNewDevices();
        if (newDevices != null && newDevices.size() > 0) {
            saveNewDevices();
        }

        //上传本地有而远端没有的设备
        addedDevices = getAddedDevices();
        if (addedDevices != null && addedDevices.size() > 0) {
            uploadAddedDevices();
        }

        //两端都有的设备按修改时间同步
        List<DeviceSync> changedDevices = getChangedDevices();
        for (DeviceSync changedDevice : changedDevices) {
            DeviceSync remoteDevice = findRemoteDevice(changedDevice.getDeviceID());
            if (remoteDevice != null) {
                // The newer modify time wins, and equal times favour the server copy; both values
                // must parse as long. Local 120 against remote 100 keeps the local copy and takes
                // the remote permission and secret key if the permissions differ. Then a local
                // drop flag of "0" deletes on the server only when the remote flag is "1", and any
                // other local flag uploads the local copy. Local 100 against remote 120 saves the
                // remote copy locally.
                if (Long.valueOf(changedDevice.getModifyTime()) > Long.valueOf(remoteDevice.getModifyTime())) {
                    if (! remoteDevice.getPermission().equals(changedDevice.getPermission())) {
                        changedDevice.setPermission(remoteDevice.getPermission());
                        changedDevice.setSecretKey(remoteDevice.getSecretKey());
                        LocalDeviceCache.getInstance().saveDevice(changedDevice);
                    }
                    if ("0".equals(changedDevice.getDropFlag())) {
                        if ("1".equals(remoteDevice.getDropFlag())) {
                            deleteDevice(changedDevice);
                        }
                    } else {
                        uploadDevice(changedDevice);
                    }
                } else {
                    LocalDeviceCache.getInstance().saveDevice(remoteDevice);
                }
            }
        }
    }

    /**
     * Linear scan that returns the first ID match, or null. deviceId must be non-null because
     * equals is called on it.
     */
    private DeviceSync findRemoteDevice(String deviceId) {
        for (DeviceSync remoteDevice : remoteDevices) {
            if (deviceId.equals(remoteDevice.getDeviceID()))
                return remoteDevice;
        }
        return null;
    }

    public void uploadDevice(DeviceSync deviceSync) {
        ApiManager.getInstance().addDevice(deviceSync, new SubscriberListener<OptionDeviceResult>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onNext(OptionDeviceResult result) {
                saveUpgradeFlag(result.getLastUpgradeFlag());
            }

            @Override
            public void onError(String error_code, Throwable e) {
                callback.onError(error_code, e);
            }
        });
    }

    public void deleteDevice(DeviceSync deviceSync) {
        ApiManager.getInstance().deleteDevice(deviceSync.getDeviceID(), deviceSync.getModifyTime(), new SubscriberListener<OptionDeviceResult>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onNext(OptionDeviceResult deviceResult) {
                saveUpgradeFlag(deviceResult.getLastUpgradeFlag());
            }

            @Override
            public void onError(String error_code, Throwable e) {
                callback.onError(error_code, e);
            }
        });
    }

    private List<DeviceSync> getChangedDevices() {
        return DeviceSyncUtil.changedDevices(localDevices, remoteDevices);
    }

    private List<DeviceSync> getNewDevices() {
        return DeviceSyncUtil.excludeDevices(remoteDevices, localDevices);
    }

    private List<DeviceSync> getAddedDevices() {
        return DeviceSyncUtil.excludeKnownDevices(localDevices, remoteDevices);
    }

    /**
     * The inner callback only forwards errors. The caller gets onDevicesUpdated right away, before
     * the background saves in LocalDeviceCache.saveDevice finish.
     */
    private void saveNewDevices() {
        LocalDeviceCache.getInstance().saveDevices(newDevices, new SyncCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(String error_code, Throwable e) {
                callback.onError(error_code, e);
            }

            @Override
            public void onFinish() {

            }
        });
        callback.onDevicesUpdated(newDevices);
    }

    private void uploadAddedDevices() {
        for (DeviceSync deviceSync : addedDevices) {
            // A blank modify time, or the text null, is replaced by the current time in seconds,
            // e.g. 1500000123456 ms becomes "1500000123". The list entries themselves are changed
            // before upload.
            if (TextUtils.isEmpty(deviceSync.getModifyTime()) || "null".equals(deviceSync.getModifyTime())) {
                // 以秒为单位
                long time = System.currentTimeMillis() / 1000;
                deviceSync.setModifyTime(String.valueOf(time));
            }
        }
        ApiManager.getInstance().addDevices(addedDevices, new SubscriberListener<OptionDeviceResult>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onNext(OptionDeviceResult optionDeviceResult) {
                saveUpgradeFlag(optionDeviceResult.getLastUpgradeFlag());
                // On success the caller is given newDevices from the same reconcile, not the
                // uploaded list, followed by another onFinish.
                callback.onDevicesUpdated(newDevices);
                callback.onFinish();
            }

            @Override
            public void onError(String error_code, Throwable e) {
                callback.onError(error_code, e);
            }
        });
    }

    private void saveUpgradeFlag(String flag) {
        UpgradePrefs.getInstance().setContext(context).setUpgradeFlag(flag);
    }
}
