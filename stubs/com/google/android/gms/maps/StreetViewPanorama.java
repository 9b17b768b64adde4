// Stand-in for the Google Maps SDK StreetViewPanorama: every requested position has a panorama, whose id "pano_<lat>_<lng>" encodes it.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewSource;

import java.util.Locale;

public class StreetViewPanorama {

    /** Latitude step to the linked panoramas, about 11 metres north and south. */
    private static final double LINK_STEP = 0.0001;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0, 0, 0);
    private boolean streetNamesEnabled = true;
    private OnStreetViewPanoramaChangeListener changeListener;
    private OnStreetViewPanoramaCameraChangeListener cameraChangeListener;

    StreetViewPanorama() {
    }

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    public interface OnStreetViewPanoramaCameraChangeListener {
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }

    public void setStreetNamesEnabled(boolean enabled) {
        streetNamesEnabled = enabled;
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setPosition(LatLng position, int radius, StreetViewSource source) {
        // Radius and source are ignored and the panorama sits exactly at the position, while the
        // library looks for the nearest panorama within the radius from that source.
        report(position);
    }

    /** An id that encodes no position finds no panorama, which is reported as a null location. */
    public void setPosition(String panoId) {
        String[] parts = panoId == null ? new String[0] : panoId.split("_");
        LatLng position = null;
        if (parts.length == 3 && "pano".equals(parts[0])) {
            try {
                position = new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
            } catch (NumberFormatException e) {
                position = null;
            }
        }
        report(position);
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        // The duration is ignored: the camera is set at once and the listener hears one change,
        // while the library animates and reports changes along the way.
        this.camera = camera;
        handler.post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onStreetViewPanoramaCameraChange(camera);
            }
        });
    }

    private void report(LatLng position) {
        StreetViewPanoramaLocation location = null;
        if (position != null) {
            LatLng north = new LatLng(position.latitude + LINK_STEP, position.longitude);
            LatLng south = new LatLng(position.latitude - LINK_STEP, position.longitude);
            StreetViewPanoramaLink[] links = {
                    new StreetViewPanoramaLink(panoId(north), 0), new StreetViewPanoramaLink(panoId(south), 180)};
            location = new StreetViewPanoramaLocation(links, position, panoId(position));
        }
        StreetViewPanoramaLocation reported = location;
        handler.post(() -> {
            if (changeListener != null) {
                changeListener.onStreetViewPanoramaChange(reported);
            }
        });
    }

    private static String panoId(LatLng position) {
        return String.format(Locale.US, "pano_%.6f_%.6f", position.latitude, position.longitude);
    }
}
