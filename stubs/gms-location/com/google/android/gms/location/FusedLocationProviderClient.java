// Stand-in for the Play services class FusedLocationProviderClient (fused location needs the Play
// services app, which is not available), handing on to Android's LocationManager: updates come
// from the GPS provider, each fix wrapped in a LocationResult for the callback.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final HashMap<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A null looper means the main looper. Needs a location permission (SecurityException otherwise). */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            // Implemented because they are abstract before API 30.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
                request.smallestDisplacement, listener, looper != null ? looper : Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null)
            locationManager.removeUpdates(listener);
    }
}
