/*
 * Holds a latitude/longitude pair and, when built with the three-argument constructor, the owning
 * contact id, which has no setter and stays null otherwise.
 */
package com.landalia.data;

/**
 * A position, with the device it belongs to when known.
 */
public class DeviceLocation {

    private double latitude;
    private double longitude;
    private String contactId;

    /**
     * Both coordinates start at 0.0 until set.
     */
    public DeviceLocation() {
    }

    public DeviceLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public DeviceLocation(double latitude, double longitude, String contactId) {
        this(latitude, longitude);
        this.contactId = contactId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * "lat|lon"
     */
    public String toPreferenceString() {
        // Uses Java's double-to-text conversion, so 31.5 and 121.25 give "31.5|121.25", and an
        // unset location gives "0.0|0.0".
        return latitude + "|" + longitude;
    }
}
