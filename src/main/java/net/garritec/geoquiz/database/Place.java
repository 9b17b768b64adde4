/*
 * Room entity describing one quiz place, such as a country, city, park, monument, airport or
 * UNESCO site, identified by placeId. The integer type codes below are stored in placeType and
 * turned into labels by getPlaceTypeAsString. equals and hashCode rest only on placeId, so two
 * Place objects with the same id compare equal whatever their other fields hold, which lets them
 * serve as keys in hash-based collections.
 */
package net.garritec.geoquiz.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.android.gms.maps.model.LatLng;

@Entity
public class Place {

    /**
     * Codes are grouped in bands: 0–1 countries and cities, 10–12 UNESCO, 20–21 parks and
     * monuments, 30–32 airports, 101 custom cities. They are persisted as plain ints, so changing
     * a value makes existing rows read as a different type.
     */
    public final static int COUNTRY = 0;
    public final static int CITY = 1;
    public final static int NATIONAL_PARK = 20;
    public final static int NATIONAL_MONUMENT = 21;
    public final static int AIRPORT_LARGE = 30;
    public final static int AIRPORT_MEDIUM = 31;
    public final static int AIRPORT_SMALL = 32;
    public final static int UNESCO_CULTURAL = 10;
    public final static int UNESCO_NATURAL = 11;
    public final static int UNESCO_MIXED = 12;
    public final static int CITY_CUSTOM = 101;


    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getPlaceType() {
        return placeType;
    }

    public String getPlaceTypeAsString() {
        // Unknown codes fall through to UNDEFINED. The park and monument labels use a space while
        // the rest use underscores, so callers matching these strings must use them exactly.
        String result = "UNDEFINED";
        switch (placeType) {
            case Place.COUNTRY:
                result = "COUNTRY";
                break;
            case Place.CITY:
                result = "CITY";
                break;
            case Place.CITY_CUSTOM:
                result = "CITY_CUSTOM";
                break;
            case Place.NATIONAL_PARK:
                result = "NATIONAL PARK";
                break;
            case Place.NATIONAL_MONUMENT:
                result = "NATIONAL MONUMENT";
                break;
            case Place.AIRPORT_LARGE:
                result = "AIRPORT_LARGE";
                break;
            case Place.AIRPORT_MEDIUM:
                result = "AIRPORT_MEDIUM";
                break;
            case Place.AIRPORT_SMALL:
                result = "AIRPORT_SMALL";
                break;
            case Place.UNESCO_CULTURAL:
                result = "UNESCO_CULTURAL";
                break;
            case Place.UNESCO_MIXED:
                result = "UNESCO_MIXED";
                break;
            case Place.UNESCO_NATURAL:
                result = "UNESCO_NATURAL";
                break;
        }
        return result;
    }

    public void setPlaceType(int placeType) {
        this.placeType = placeType;
    }

    /**
     * placeId is the table's primary key, so no two stored rows share an id; equals and hashCode
     * rely on the same field.
     */
    @PrimaryKey
    @NonNull
    private int placeId;
    private String placeName;
    private String countryCode;
    private int placeType;
    private double lat;
    private double lng;
    private String admin1;
    private String admin2;
    private String admin3;
    private int rank;
    private String geonameId;
    private String worldcity;

    // South-west and north-east corners of the country's bounds
    private LatLng countrySW;
    private LatLng countryNE;

    @Override
    public boolean equals(Object otherPlace) {
        boolean result = false;
        // A null argument returns false before the cast is reached; any other non-Place argument
        // throws ClassCastException instead of returning false.
        if (otherPlace == null)
            return false;
        if (this.getPlaceId() == ((Place)otherPlace).getPlaceId())
            result = true;
        return result;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals: equal ids give equal hashes, so
        // two places with id 42 both hash to 42.
        return placeId;
    }

    public int getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getAdmin1() {
        return admin1;
    }

    public void setAdmin1(String admin1) {
        this.admin1 = admin1;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getGeonameId() {
        return geonameId;
    }

    public void setGeonameId(String geonameId) {
        this.geonameId = geonameId;
    }

    public void setWorldcity(String worldcity) {
        this.worldcity = worldcity;
    }

    public String getWorldcity() {
        return worldcity;
    }

    public String getAdmin2() {
        return admin2;
    }

    public void setAdmin2(String admin2) {
        this.admin2 = admin2;
    }

    public String getAdmin3() {
        return admin3;
    }

    public void setAdmin3(String admin3) {
        this.admin3 = admin3;
    }

    /**
     * Returns whatever LatLng was last set, or null if none was; nothing here derives the corners
     * from lat and lng.
     */
    public LatLng getCountrySW() {
        return countrySW;
    }

    public void setCountrySW(LatLng countrySW) {
        this.countrySW = countrySW;
    }

    public LatLng getCountryNE() {
        return countryNE;
    }

    public void setCountryNE(LatLng countryNE) {
        this.countryNE = countryNE;
    }

}
