// Stand-in for the Google Maps SDK Projection: a plain Web Mercator projection of the camera over the MapView's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    static final int TILE_SIZE = 256;

    private final LatLng target;
    private final double worldSize;
    private final float width;
    private final float height;

    Projection(LatLng target, float zoom, float density, int width, int height) {
        this.target = target;
        this.worldSize = TILE_SIZE * density * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x(target.longitude);
        // The world repeats sideways: the nearest copy of the point is taken.
        dx -= Math.round(dx);
        double dy = y(location.latitude) - y(target.latitude);
        return new Point((int) Math.round(width / 2 + dx * worldSize), (int) Math.round(height / 2 + dy * worldSize));
    }

    LatLng fromScreen(float screenX, float screenY) {
        double dx = (screenX - width / 2) / worldSize;
        double dy = (screenY - height / 2) / worldSize;
        double latitude = dy == 0 ? target.latitude
                : Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y(target.latitude) + dy)))));
        return new LatLng(latitude, target.longitude + dx * 360);
    }

    /** Longitude as a fraction of the world's width, from the west edge. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, from the north edge. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
