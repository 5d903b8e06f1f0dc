// Stand-in for the vendor's cloud client library: the wire format of the cloud device list.
// Records are ','-separated; the fields of a record are '|'-separated in the order deviceID,
// secretKey, deviceInfoVersion, dropFlag, groupID, modifyTime, permission, remarkName. A '|' or ','
// inside a field is sent as %7C or %2C.
package com.libhttp.utils;

import com.libhttp.entity.DeviceSync;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoCastUtils {

    public static List<DeviceSync> getDevices(String deviceInfo) {
        List<DeviceSync> devices = new ArrayList<>();
        for (String record : deviceInfo.split(",")) {
            if (record.isEmpty()) continue;
            String[] f = record.split("\\|", -1);
            DeviceSync ds = new DeviceSync();
            ds.setDeviceID(unescape(f[0]));
            ds.setSecretKey(unescape(f[1]));
            ds.setDeviceInfoVersion(unescape(f[2]));
            ds.setDropFlag(unescape(f[3]));
            ds.setGroupID(unescape(f[4]));
            ds.setModifyTime(unescape(f[5]));
            ds.setPermission(unescape(f[6]));
            ds.setRemarkName(unescape(f[7]));
            devices.add(ds);
        }
        return devices;
    }

    /**
     * The inverse of getDevices, used by the cloud stand-in to answer loadDevices.
     */
    public static String toDeviceInfo(List<DeviceSync> devices) {
        StringBuilder sb = new StringBuilder();
        for (DeviceSync ds : devices) {
            if (sb.length() > 0) sb.append(',');
            sb.append(escape(ds.getDeviceID())).append('|')
                    .append(escape(ds.getSecretKey())).append('|')
                    .append(escape(ds.getDeviceInfoVersion())).append('|')
                    .append(escape(ds.getDropFlag())).append('|')
                    .append(escape(ds.getGroupID())).append('|')
                    .append(escape(ds.getModifyTime())).append('|')
                    .append(escape(ds.getPermission())).append('|')
                    .append(escape(ds.getRemarkName()));
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("|", "%7C").replace(",", "%2C");
    }

    private static String unescape(String s) {
        return s.replace("%7C", "|").replace("%2C", ",");
    }
}
