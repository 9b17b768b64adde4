// Stand-in for the Google Maps SDK StreetViewSource.
package com.google.android.gms.maps.model;

public final class StreetViewSource {

    public static final StreetViewSource OUTDOOR = new StreetViewSource();

    private StreetViewSource() {
    }
}
