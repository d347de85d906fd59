// Stand-in for Google Maps (LatLngBounds): a renderer, not rebuilt.
package com.google.android.gms.maps.model;

public class LatLngBounds {
    public LatLngBounds(LatLng southwest, LatLng northeast) {
    }
}
