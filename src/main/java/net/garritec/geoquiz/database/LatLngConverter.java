/*
 * Converts a LatLng to and from the text "latitude,longitude" for Room columns; null passes
 * through unchanged in both directions.
 */
package net.garritec.geoquiz.database;

import androidx.room.TypeConverter;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stores a LatLng column as the text "lat,lng".
 */
public class LatLngConverter {

    @TypeConverter
    public static String fromLatLng(LatLng latLng) {
        // Uses Java's default double-to-text form, so latitude 48.85837 and longitude 2.294481
        // become "48.85837,2.294481".
        return latLng == null ? null : latLng.latitude + "," + latLng.longitude;
    }

    @TypeConverter
    public static LatLng toLatLng(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }
}
