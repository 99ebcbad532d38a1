// Stand-in for the Play services class LocationCallback, handing on to LocationManager: receives
// each LocationManager fix wrapped in a LocationResult.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
