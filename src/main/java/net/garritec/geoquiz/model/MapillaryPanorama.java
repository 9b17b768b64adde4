package net.garritec.geoquiz.model;

import com.google.gson.annotations.SerializedName;

/**
 * A Mapillary v4 image as the game server answers it in random_mapillary_v4.json. The image id is
 * a plain number, because it is pasted unquoted into the viewer's JavaScript.
 */
public class MapillaryPanorama {

    @SerializedName("image_id")
    private String imageId;
    @SerializedName("sequence_id")
    private String sequenceId;
    @SerializedName("lat")
    private double lat;
    @SerializedName("lng")
    private double lng;
    @SerializedName("geoname_id")
    private String geonameId;

    public String getImageId() {
        return imageId;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getGeonameId() {
        return geonameId;
    }
}
