package net.garritec.geoquiz.model;

import com.google.gson.annotations.SerializedName;

/**
 * A random location as the game server answers it in locations/random.json.
 */
public class Location {

    @SerializedName("lat")
    private double lat;
    @SerializedName("lng")
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
