// Stand-in for the Google Maps SDK: the callback a MapView hands its GoogleMap to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
