// Stand-in for the Play services class LocationRequest, handing on to LocationManager: only the
// interval and the smallest displacement reach LocationManager.requestLocationUpdates.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** LocationManager's GPS provider has no priority: accepted and ignored. */
    public void setPriority(int priority) {
    }

    public void setInterval(long millis) {
        interval = millis;
    }

    /** LocationManager has no fastest interval: accepted and ignored. */
    public void setFastestInterval(long millis) {
    }

    public void setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
    }
}
