/*
 * Converts between local Contact records and DeviceSync records, compares and filters DeviceSync
 * lists by device ID, and joins IDs into one string. toDeviceSync encrypts the contact's password
 * with AppConstants.DEVICE_SYNC_KEY through P2PManager. applyDeviceSync decrypts it with the same
 * key and writes the fields back into a Contact. changedDevices uses isSameDevice to find devices
 * whose records differ on the two sides. The exclude methods drop entries whose device ID appears
 * in a second list.
 */
package com.landalia.util;

import android.text.TextUtils;

import com.landalia.data.Contact;
import com.landalia.entity.Account;
import com.landalia.global.AccountManager;
import com.landalia.global.AppConstants;
import com.landalia.global.MyApp;
import com.libhttp.entity.DeviceSync;
import com.p2p.core.P2PManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class DeviceSyncUtil {

    /**
     * 对当前设备信息与对方设备信息进行比较，是否相同
     */
    public static boolean isSameDevice(DeviceSync destDevices, DeviceSync srcDevices) {
        // All eight fields must match by equals. Each getter on destDevices must return non-null,
        // because equals is called on it.
        return destDevices.getDeviceID().equals(srcDevices.getDeviceID()) &&
                destDevices.getSecretKey().equals(srcDevices.getSecretKey()) &&
                destDevices.getDeviceInfoVersion().equals(srcDevices.getDeviceInfoVersion()) &&
                destDevices.getDropFlag().equals(srcDevices.getDropFlag()) &&
                destDevices.getGroupID().equals(srcDevices.getGroupID()) &&
                destDevices.getModifyTime().equals(srcDevices.getModifyTime()) &&
                destDevices.getPermission().equals(srcDevices.getPermission()) &&
                destDevices.getRemarkName().equals(srcDevices.getRemarkName());
    }

    public static boolean isNotEmpty(List<DeviceSync> devices) {
        return devices != null && devices.size() > 0;
    }

    /**
     * 排除destDevices中excludedDevices存在的设备
     */
    public static List<DeviceSync> excludeDevices(List<DeviceSync> destDevices, List<DeviceSync> excludedDevices) {
        // If excludedDevices is null or empty, destDevices is returned as the same reference. An
        // empty destDevices becomes null, not an empty list. Otherwise a new list keeps the order
        // of destDevices, without any device whose ID appears in excludedDevices.
        if (isNotEmpty(excludedDevices)) {
            if (!isNotEmpty(destDevices)) {
                destDevices = null;
            } else {
                List<DeviceSync> newDeviceSyncs = new ArrayList<>();
                for (DeviceSync device : destDevices) {
                    boolean contains = false;
                    for (DeviceSync deviceSync : excludedDevices) {
                        if (device.getDeviceID().equals(deviceSync.getDeviceID())) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        newDeviceSyncs.add(device);
                    }
                }
                destDevices = newDeviceSyncs;
            }
        }
        return destDevices;
    }

    /**
     * 排除与excludedDevices中存在的设备相同的设备
     */
    public static List<DeviceSync> excludeKnownDevices(List<DeviceSync> destDevices, List<DeviceSync> excludedDevices) {
        // The rules match excludeDevices. Empty exclusions return destDevices itself, an empty
        // destDevices becomes null, and otherwise a new list keeps order without the matching IDs.
        if (isNotEmpty(excludedDevices)) {
            if (!isNotEmpty(destDevices)) {
                destDevices = null;
            } else {
                List<DeviceSync> newDeviceSyncs = new ArrayList<>();
                for (DeviceSync destDevice : destDevices) {
                    boolean contains = false;
                    for (DeviceSync deviceSync : excludedDevices) {
                        if (destDevice.getDeviceID().equals(deviceSync.getDeviceID())) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        newDeviceSyncs.add(destDevice);
                    }
                }
                destDevices = newDeviceSyncs;
            }
        }
        return destDevices;
    }

    /**
     * 通过Contact列表生产DeviceSync列表
     */
    public static List<DeviceSync> toDeviceSyncList(List<Contact> contacts) {
        // A null or empty input gives null, not an empty list, and a null Contact element adds a
        // null entry.
        List<DeviceSync> deviceSynList = null;
        if (contacts != null && contacts.size() != 0) {
            deviceSynList = new ArrayList<DeviceSync>();
            DeviceSync deviceSync;
            for (Contact contact : contacts) {
                deviceSync = toDeviceSync(contact);
                deviceSynList.add(deviceSync);
            }
        }
        return deviceSynList;
    }

    /**
     * 通过Contact生产DeviceSync
     */
    public static DeviceSync toDeviceSync(Contact contact) {
        if (contact == null) {
            return null;
        }
        String nickName = contact.contactName;
        // This rewrites contact.contactName in place on the caller's object, and contactName must
        // be non-null.
        nickName = nickName.replace("|", "").replace(",", "");
        contact.contactName = nickName;

        DeviceSync ds = new DeviceSync();

        ds.setModifyTime(contact.getModifyTime() + "");
        ds.setDropFlag(contact.getDropFlag() + "");
        ds.setDeviceID(contact.contactId);
        ds.setGroupID("0");
        ds.setRemarkName(nickName);
        // userPassword is preferred. contactPassword is used only when userPassword is null or
        // empty.
        String password = contact.userPassword;
        if (TextUtils.isEmpty(password)) {
            password = contact.contactPassword;
        }
        // The same key and length 128 are used by decryptSecret in applyDeviceSync, so the two
        // methods must stay in step.
        ds.setSecretKey(P2PManager.getInstance().encryptSecret(AppConstants.DEVICE_SYNC_KEY, password, 128));
        // An empty deviceInfoVersion is sent as "1". The group ID is always "0".
        ds.setDeviceInfoVersion(TextUtils.isEmpty(contact.deviceInfoVersion) ? "1" : contact.deviceInfoVersion);
        ds.setPermission(String.valueOf(contact.getPermission()));
        return ds;
    }

    /**
     * 通过同步的设备信息,更新本地contact
     */
    public static Contact applyDeviceSync(Contact contact, DeviceSync deviceSync) {
        // Only a null deviceSync returns null. Otherwise the given contact must be non-null, and
        // it is updated in place and returned.
        if (deviceSync == null) {
            return null;
        }
        String nickName = deviceSync.getRemarkName();
        // The stripping happens before URL decoding. If decoding fails, the stripped name is kept
        // as it is.
        nickName = nickName.replace("|", "").replace(",", "").replace("%", "");
        contact.setModifyTime(deviceSync.getModifyTime() + "");
        // Integer.valueOf throws NumberFormatException here if the drop flag is not numeric, and
        // this is not caught.
        contact.setDropFlag(Integer.valueOf(deviceSync.getDropFlag()));
        contact.contactId = deviceSync.getDeviceID();
        try {
            nickName = URLDecoder.decode(nickName, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        contact.contactName = nickName;
        contact.deviceInfoVersion = deviceSync.getDeviceInfoVersion();

        String psd = P2PManager.getInstance().decryptSecret(AppConstants.DEVICE_SYNC_KEY, deviceSync.getSecretKey(), 128);
        if (TextUtils.isEmpty(psd)) {
            // An empty decrypted secret is stored as "0" in both password fields.
            psd = "0";
        }
        contact.contactPassword = P2PManager.getInstance().encodePassword(psd);
        contact.userPassword = psd;

        // activeUser is overwritten only when an active account exists.
        Account account = AccountManager.getInstance().getActiveAccount(MyApp.app);
        if (account != null)
            contact.activeUser = account.three_number;
        try {
            // A permission that isn't a number leaves the contact's existing permission unchanged.
            contact.setPermission(Integer.parseInt(deviceSync.getPermission()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * 判断设备信息是否有变,找出有变化的通信录
     */
    public static List<DeviceSync> changedDevices(List<DeviceSync> localDevices, List<DeviceSync> remoteDevices) {
        // Only devices present in both lists with some differing field are returned, and the local
        // version is the one added. Devices on only one side are ignored. Both lists must be
        // non-null.
        List<DeviceSync> changedDevices = new ArrayList<>();
        for (DeviceSync localDeviceSync : localDevices) {
            for (DeviceSync remoteDeviceSync : remoteDevices) {
                if (localDeviceSync.getDeviceID().equals(remoteDeviceSync.getDeviceID())) {
                    if (!isSameDevice(localDeviceSync, remoteDeviceSync)) {
                        changedDevices.add(localDeviceSync);
                    }
                }
            }
        }
        return changedDevices;
    }

    /**
     * 拼接DeviceSync,变成deviceId|deviceId1|deviceId2 形式的字符串，列表为空时返回"1"
     */
    public static String joinDeviceIds(List<DeviceSync> deviceSyncs) {
        // For example, IDs a, b and c give "a|b|c", and a single ID gives just that ID with no
        // separator.
        if (deviceSyncs != null && deviceSyncs.size() > 0) {
            int index = 0;
            int len = deviceSyncs.size() - 1;
            StringBuilder deviceIds = new StringBuilder();
            for (; index <= len; index++) {
                deviceIds.append(deviceSyncs.get(index).getDeviceID());
                if (index < len) {
                    deviceIds.append("|");
                }
            }
            return deviceIds.toString();
        } else {
            return "1";
        }
    }
}
