package com.landalia.data;

/**
 * A row of table ap_device: the hotspot SSID (name) of a device, for one user.
 */
public class ContactInfo {

    private String activeUser;
    private String deviceId;
    private String name;

    /**
     * @param id the row id, which nothing reads
     */
    public ContactInfo(int id, String activeUser, String deviceId, String name) {
        this(activeUser, deviceId, name);
    }

    public ContactInfo(String activeUser, String deviceId, String name) {
        this.activeUser = activeUser;
        this.deviceId = deviceId;
        this.name = name;
    }

    public String getActiveUser() {
        return activeUser;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }
}
