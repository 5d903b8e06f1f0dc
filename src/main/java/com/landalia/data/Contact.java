/*
 * Holds one device of an account: mostly public fields that are read and written directly, plus
 * private fields behind accessors. capability is a bit mask, and isPanorama and the is...Supported
 * methods each test one bit of it. compareTo sorts by name, while equals and hashCode use
 * contactId only, so two devices with the same name sort together but stay distinct in sets and
 * maps.
 */
package com.landalia.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * One camera/device of the signed-in account.
 * contactPassword holds the device-form (encrypted) password, userPassword the plain one.
 */
public class Contact implements Serializable, Comparable<Contact> {

    // capability bits; 15 = all
    private static final int CAPABILITY_SENSOR = 1;
    private static final int CAPABILITY_CRUISE = 2;
    private static final int CAPABILITY_PAN_CONTROL = 4;
    private static final int CAPABILITY_PANORAMA = 8;
    /**
     * Returned by getPanoType for any contact whose panorama bit is set.
     */
    private static final int DEFAULT_PANO_TYPE = 33;

    public String contactId;
    public String contactName;
    public String contactPassword;
    public String userPassword;
    public String activeUser;
    public int contactType;
    public int subType;
    public int passwordState;
    public int videoMode;
    public int audioMode;
    public int streamMode;
    public InetAddress ipAddress;
    public int source;
    public String deviceInfoVersion;

    private String modifyTime;
    /**
     * Starts at 1 for a new object; rows read back from the database overwrite it with the stored
     * value.
     */
    private int dropFlag = 1;
    private int permission;
    private int status;
    private int capability;
    private int customId;
    private String mac;

    public Contact() {
    }

    public String getDeviceId() {
        return contactId;
    }

    public String getContactId() {
        return getDeviceId();
    }

    /**
     * The LAN target: the last octet of the device address when known, else the device id.
     */
    public String getPrimaryTarget() {
        if (ipAddress != null) {
            String ip = ipAddress.getHostAddress();
            return ip.substring(ip.lastIndexOf('.') + 1);
        }
        return contactId;
    }

    public String getPassword() {
        return contactPassword;
    }

    public String getIpAddress() {
        // Gives an empty string rather than null when no address is known, so callers can show the
        // result directly.
        return ipAddress == null ? "" : ipAddress.getHostAddress();
    }

    public boolean hasPassword() {
        return !TextUtils.isEmpty(contactPassword);
    }

    /**
     * 0 = owner; 2 = visitor, a device added from a share, which carries its permission bits.
     */
    public int getUserLevel() {
        // Any non-zero permission counts as a visitor, whatever its bits.
        return permission == 0 ? 0 : 2;
    }

    public boolean isPanorama() {
        // Each capability test masks one bit: capability 5 (1|4) supports sensors and pan control
        // but not cruise or panorama.
        return (capability & CAPABILITY_PANORAMA) != 0;
    }

    public int getPanoType() {
        return isPanorama() ? DEFAULT_PANO_TYPE : 0;
    }

    public boolean isSensorSupported() {
        return (capability & CAPABILITY_SENSOR) != 0;
    }

    public boolean isCruiseSupported() {
        return (capability & CAPABILITY_CRUISE) != 0;
    }

    public boolean isPanControlSupported() {
        return (capability & CAPABILITY_PAN_CONTROL) != 0;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getDropFlag() {
        return dropFlag;
    }

    public void setDropFlag(int dropFlag) {
        this.dropFlag = dropFlag;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCapability() {
        return capability;
    }

    public void setCapability(int capability) {
        this.capability = capability;
    }

    public int getCustomId() {
        return customId;
    }

    public void setCustomId(int customId) {
        this.customId = customId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public String getSyncVersion() {
        // Null and empty both fall back to "1", so callers always get a non-empty value.
        return TextUtils.isEmpty(deviceInfoVersion) ? "1" : deviceInfoVersion;
    }

    /**
     * The kind of a master bind: 1.
     */
    public int getSyncType() {
        return 1;
    }

    @Override
    public int compareTo(Contact another) {
        // Null names compare as empty, so unnamed devices sort first. String.compareTo is
        // case-sensitive, so "Zed" sorts before "alpha".
        String a = contactName == null ? "" : contactName;
        String b = another.contactName == null ? "" : another.contactName;
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;
        // TextUtils.equals treats two null ids as equal, which matches hashCode returning 0 for a
        // null id.
        return TextUtils.equals(contactId, ((Contact) o).contactId);
    }

    @Override
    public int hashCode() {
        return contactId == null ? 0 : contactId.hashCode();
    }
}
