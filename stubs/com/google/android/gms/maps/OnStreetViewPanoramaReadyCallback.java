// Stand-in for the Google Maps SDK: the callback a StreetViewPanoramaView hands its panorama to.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
