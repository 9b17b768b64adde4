// Stand-in for the Google Maps SDK Polyline: a line kept on its map.
package com.google.android.gms.maps.model;

public final class Polyline {

    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public void setGeodesic(boolean geodesic) {
        options.geodesic(geodesic);
    }
}
