// Stand-in for the Google Maps SDK StreetViewPanoramaOrientation.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaOrientation {

    public final float tilt;
    public final float bearing;

    public StreetViewPanoramaOrientation(float tilt, float bearing) {
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
