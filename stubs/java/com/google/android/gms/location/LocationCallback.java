// Stand-in for Google Play services' fused location provider (LocationCallback): a device.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
