// Stand-in for the Play services class LocationServices (fused location needs the Play services
// app, which is not available): hands on to Android's LocationManager through
// FusedLocationProviderClient.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
