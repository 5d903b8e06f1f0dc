package com.landalia.data;

/**
 * A row of table ap_device: the hotspot SSID (name) of a device, for one user.
 */
public class ContactInfo {

    private int id;
    private String activeUser;
    private String deviceId;
    private String name;

    public ContactInfo(int id, String activeUser, String deviceId, String name) {
        this.id = id;
        this.activeUser = activeUser;
        this.deviceId = deviceId;
        this.name = name;
    }

    public ContactInfo(String activeUser, String deviceId, String name) {
        this(0, activeUser, deviceId, name);
    }

    public int getId() {
        return id;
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
