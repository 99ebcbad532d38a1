// Stand-in for the Play services class LocationResult, handing on to LocationManager: wraps the
// fixes LocationManager delivers.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
