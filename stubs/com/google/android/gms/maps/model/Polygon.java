// Stand-in for the Google Maps SDK Polygon: a polygon kept on its map.
package com.google.android.gms.maps.model;

public final class Polygon {

    private final PolygonOptions options;

    public Polygon(PolygonOptions options) {
        this.options = options;
    }
}
