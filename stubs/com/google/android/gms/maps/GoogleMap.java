// Stand-in for the Google Maps SDK GoogleMap: keeps what is added to it, its camera, style, settings and listeners; draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private static final float MAX_ZOOM = 21f;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Object> shapes = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom;
    private MapStyleOptions mapStyle;
    private boolean indoorEnabled = true;
    private boolean trafficEnabled;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setMapStyle(MapStyleOptions style) {
        mapStyle = style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        shapes.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        shapes.add(polygon);
        return polygon;
    }

    public void clear() {
        markers.clear();
        shapes.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
            zoom = update.zoom;
            return;
        }
        // The bounds fill the given size less the padding on each side, in Web Mercator.
        LatLngBounds bounds = update.bounds;
        double width = Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude);
        double height = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
        double scale = Math.min((update.width - 2 * update.padding) / width, (update.height - 2 * update.padding) / height);
        target = bounds.getCenter();
        zoom = (float) Math.min(MAX_ZOOM, Math.log(scale / Projection.TILE_SIZE / density()) / Math.log(2));
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once, while the library moves it there over time.
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, density(), view.getWidth(), view.getHeight());
    }

    /**
     * A tap is always reported as a map click and the marker listener is never called, unlike the
     * library, where a tap on a marker goes to the marker listener first.
     */
    void click(float x, float y) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(getProjection().fromScreen(x, y));
        }
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}
