/*
 * Reads the current account's contacts as DeviceSync records and writes synced devices back into
 * the contact store. loadDevices runs synchronously and hands the list, plus the stored upgrade
 * flag, to its callback. saveDevice applies one device on its own background thread, and
 * saveDevices repeats that over a list. When only a modify time changes, the handler broadcasts a
 * refresh action for the contact list.
 */
package com.landalia.devicesync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.landalia.data.Contact;
import com.landalia.data.ContactDao;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.global.MyApp;
import com.landalia.listener.DeviceLoadCallback;
import com.landalia.listener.SyncCallback;
import com.landalia.util.DeviceSyncUtil;
import com.landalia.util.UpgradePrefs;
import com.libhttp.entity.DeviceSync;

import java.util.List;

/**
 * 本地设备缓存类
 */
public class LocalDeviceCache {

    private static LocalDeviceCache instance;
    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that first called getInstance. Every message, whatever its content, sends the same refresh
     * broadcast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //通知主界面刷新
            Intent intent = new Intent();
            intent.setAction("com.soldedex.refresh.contants");
            MyApp.app.sendBroadcast(intent);
        }
    };

    private LocalDeviceCache() {
    }

    public static LocalDeviceCache getInstance() {
        if (instance == null) {
            instance = new LocalDeviceCache();
        }
        return instance;
    }

    /**
     * 获取所有本地设备
     */
    public void loadDevices(Context context, DeviceLoadCallback callback) {
        int upgradeFlag = UpgradePrefs.getInstance().setContext(context).getUpgradeFlag();
        // A negative stored flag is clamped before it reaches the callback, e.g. -1 becomes 0.
        if (upgradeFlag < 0) upgradeFlag = 0;
        List<Contact> contacts = ContactDao.findAllByUser(context, AppConstants.accountId);
        List<DeviceSync> localDevices = DeviceSyncUtil.toDeviceSyncList(contacts);
        callback.onDevicesLoaded(localDevices, upgradeFlag);
    }

    /**
     *  更新多个本地设备
     */
    public void saveDevices(List<DeviceSync> deviceSyns, SyncCallback callback) {
        // onDevicesUpdated gets the whole list once. Each save runs on its own thread, so
        // onDevicesUpdated and onFinish can fire before any save completes.
        for (DeviceSync deviceSync : deviceSyns) {
            saveDevice(deviceSync);
        }
        callback.onDevicesUpdated(deviceSyns);
        callback.onFinish();
    }

    /**
     * 更新单个本地设备
     */
    public void saveDevice(final DeviceSync deviceSync) {
        // Null is ignored. Otherwise each call starts a fresh thread, so saves from one list have
        // no set order and this returns before the work is done.
        if (deviceSync == null) return;

        new Thread() {
            public void run() {
                if (!TextUtils.isEmpty(AppConstants.accountId)) {
                    List<Contact> contacts = ContactDao.findAllByUser(MyApp.app, AppConstants.accountId);
                    if (contacts != null) {
                        for (Contact contact : contacts) {
                            // If a stored contact has the same ID and DeviceSyncUtil.isSameDevice
                            // matches, the thread ends with no write and skips the gc call at the
                            // end.
                            if (contact.getContactId().equals(deviceSync.getDeviceID())
                                    && DeviceSyncUtil.isSameDevice(DeviceSyncUtil
                                    .toDeviceSync(contact), deviceSync))
                                return;
                        }
                    }
                    Contact contactModel = ContactCache.getInstance().findContact(deviceSync.getDeviceID());
                    if (contactModel != null) {
                        // A drop flag of "0" on a known contact copies only the modify time and
                        // triggers the refresh broadcast. Any other flag applies all synced fields
                        // through modifyContact.
                        if ("0".equals(deviceSync.getDropFlag())) {
                            List<Contact> contactList = ContactCache.getInstance().getContacts();
                            for (int i = 0; i < contactList.size(); i++) {
                                if (contactList.get(i).getContactId().equals(deviceSync.getDeviceID())) {
                                    contactModel.setModifyTime(deviceSync.getModifyTime());
                                    ContactCache.getInstance().updateContact(contactModel);
                                    handler.sendEmptyMessage(0);
                                    break;
                                }
                            }
                        } else {
                            DeviceSyncUtil.applyDeviceSync(contactModel, deviceSync);
                            ContactCache.getInstance().modifyContact(contactModel);
                        }
                    } else {
                        Contact contact = new Contact();
                        DeviceSyncUtil.applyDeviceSync(contact, deviceSync);
                        // An unknown device is added only when the contact built from it has drop
                        // flag 1. A device arriving with any other flag is not created locally.
                        if (contact.getDropFlag() == 1) {
                            ContactCache.getInstance().addContact(contact);
                            ContactCache.refreshAll();
                        }
                    }
                }

                System.gc();
            }
        }.start();
    }
}
