/*
 * Holds one device found by the LAN search: its contact id and IP address.
 * ContactCache.refreshLocalDevices builds one from each search result, and it never changes
 * afterwards.
 */
package com.landalia.entity;

/**
 * A device that answered the LAN search.
 */
public class LocalDevice {

    private final String contactId;
    private final String ipAddress;

    public LocalDevice(String contactId, String ipAddress) {
        this.contactId = contactId;
        this.ipAddress = ipAddress;
    }

    public String getContactId() {
        return contactId;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
