// Replacement for the location library's one-shot locator (com.lele.location.LocationService),
// on the platform LocationManager (a run sets the position through it).
package com.lele.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

public class LocationService {

    public interface LocationListener {
        void onLocationChanged(double latitude, double longitude);
    }

    private static LocationService instance;

    public static synchronized LocationService getInstance() {
        if (instance == null) {
            instance = new LocationService();
        }
        return instance;
    }

    /**
     * One position: the newest last-known fix of the enabled providers, or else the next fix of
     * the first enabled provider. Without location permission or providers there is no answer.
     */
    public void requestLocation(Context context, final LocationListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            List<String> providers = manager.getProviders(true);
            Location best = null;
            for (String provider : providers) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
            if (best != null) {
                listener.onLocationChanged(best.getLatitude(), best.getLongitude());
            } else if (!providers.isEmpty()) {
                manager.requestSingleUpdate(providers.get(0), new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location.getLatitude(), location.getLongitude());
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // no location permission: no position
        }
    }
}
