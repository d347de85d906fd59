// Stand-in for Google Maps (Marker): a renderer, not rebuilt. It reads as its title, snippet and
// position.
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions options;
    private final Runnable onChange;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
    }

    public void showInfoWindow() {
    }

    public void setPosition(LatLng position) {
        options.position = position;
        onChange.run();
    }

    @Override
    public String toString() {
        return (options.title == null ? "" : options.title + " - ")
                + (options.snippet == null ? "" : options.snippet + " ")
                + options.position;
    }
}
