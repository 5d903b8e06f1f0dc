// Replacement for the location library's distance check (com.lele.location.GeoDistance).
package com.lele.location;

import com.baidu.mapapi.model.LatLng;

public class GeoDistance {

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    /** True when a and b are at most meters apart on the earth's surface (haversine). */
    public static boolean isWithin(LatLng a, LatLng b, int meters) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double distance = 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(h)));
        return distance <= meters;
    }
}
