package net.garritec.geoquiz.helper;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import net.garritec.geoquiz.database.Place;
import net.garritec.geoquiz.database.PlaceDao;
import net.garritec.geoquiz.database.PlaceDatabase;
import net.garritec.geoquiz.model.GameSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Picks the places and positions of the rounds from the place database. A place's rank is its
 * population class: 1000000 for cities, 100000 for towns, 10000 for villages and 1000 for the
 * small places of the countryside.
 */
public class RandomPlaceGenerator {

    private static final Random random = new Random();
    private static final double EARTH_RADIUS_M = 6371000;
    // Rank by location type 1 (countryside) to 4 (cities)
    private static final int[] RANKS = {0, 1000, 10000, 100000, 1000000};

    // Country codes of the places in raw/places.json, by location filter
    private static final String[] EUROPE = {"gb", "fr", "de", "es", "it", "at", "pl", "hu", "cz", "se", "ie", "nl", "pt", "no", "fi", "gr", "ch", "hr", "si"};
    private static final String[] USA = {"us"};
    private static final String[] ASIA = {"jp", "in", "cn", "kr", "th", "id", "sg", "np", "lk", "la", "kh", "mn", "vn", "bt"};
    private static final String[] AFRICA = {"eg", "ng", "ke", "et", "ma", "za", "gh", "sn", "cd", "tn", "na", "rw", "zw", "bw"};
    private static final String[] SOUTH_AMERICA = {"br", "ar", "pe", "co", "cl", "ec", "uy", "bo"};
    private static final String[] NORTH_AMERICA = {"us", "ca", "mx"};
    private static final String[] OCEANIA = {"au", "nz", "fj"};

    /**
     * A random position for the location type and filter of the settings. Type 0 picks one of the
     * types 1 to 4 and keeps it as the random temp game type. Countryside positions lie anywhere
     * in the bounds of a place's country, the others close to a place of the type's rank.
     */
    public static LatLng createRandomLocation(Context context, GameSettings gameSettings) {
        int locationType = gameSettings.getLocationType();
        if (locationType == GameSettings.LOCATION_TYPES_RANDOM) {
            locationType = GameSettings.LOCATION_TYPES_COUNTRYSIDE + random.nextInt(4);
            gameSettings.setRandomTempGameType(locationType);
        }
        Place place = findPlace(context, locationType, gameSettings.getLocationFilter());
        if (locationType == GameSettings.LOCATION_TYPES_COUNTRYSIDE) {
            LatLng sw = place.getCountrySW();
            LatLng ne = place.getCountryNE();
            double lngSpan = ne.longitude - sw.longitude;
            if (lngSpan < 0) {
                lngSpan += 360;
            }
            double lng = sw.longitude + random.nextDouble() * lngSpan;
            return new LatLng(sw.latitude + random.nextDouble() * (ne.latitude - sw.latitude), lng > 180 ? lng - 360 : lng);
        }
        int radius = Constants.GOOGLE_STREETVIEW_RANDOMIZE_RADIUS_CITY;
        if (locationType == GameSettings.LOCATION_TYPES_TOWNS) {
            radius = Constants.GOOGLE_STREETVIEW_RANDOMIZE_RADIUS_TOWN;
        } else if (locationType == GameSettings.LOCATION_TYPES_VILLAGES) {
            radius = Constants.GOOGLE_STREETVIEW_RANDOMIZE_RADIUS_VILLAGE;
        }
        return getRandomLocationInCircle2(new LatLng(place.getLat(), place.getLng()), radius);
    }

    /**
     * A random position at most radius metres away from center, spread evenly over the circle.
     */
    public static LatLng getRandomLocationInCircle2(LatLng center, int radius) {
        double angularDistance = radius * Math.sqrt(random.nextDouble()) / EARTH_RADIUS_M;
        double bearing = 2 * Math.PI * random.nextDouble();
        double lat1 = Math.toRadians(center.latitude);
        double lng1 = Math.toRadians(center.longitude);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angularDistance)
                + Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(bearing));
        double lng2 = lng1 + Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(lat1),
                Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));
        double lng = Math.toDegrees(lng2);
        return new LatLng(Math.toDegrees(lat2), (lng + 540) % 360 - 180);
    }

    /**
     * A random place for the location type (0 taking any type) and filter of the settings.
     */
    public static Place getRandomPlace(Context context, GameSettings gameSettings) {
        int locationType = gameSettings.getLocationType();
        if (locationType == GameSettings.LOCATION_TYPES_RANDOM) {
            locationType = GameSettings.LOCATION_TYPES_COUNTRYSIDE + random.nextInt(4);
        }
        return findPlace(context, locationType, gameSettings.getLocationFilter());
    }

    public static Place getPlaceByGeonameId(Context context, String geonameId) {
        return PlaceDatabase.getInstance(context).placeDao().getPlaceByGeonameId(Integer.parseInt(geonameId));
    }

    private static Place findPlace(Context context, int locationType, int locationFilter) {
        PlaceDao placeDao = PlaceDatabase.getInstance(context).placeDao();
        if (locationFilter == GameSettings.LOCATION_FILTER_WORLD) {
            return placeDao.getRandomPlace(Place.CITY, RANKS[locationType]);
        }
        return placeDao.getRandomPlace(Place.CITY, RANKS[locationType], getExcludedCountries(locationFilter));
    }

    /**
     * All country codes outside the filter's area.
     */
    private static String[] getExcludedCountries(int locationFilter) {
        List<String> area = Arrays.asList(getArea(locationFilter));
        List<String> excluded = new ArrayList<>();
        for (String[] countries : new String[][]{EUROPE, ASIA, AFRICA, SOUTH_AMERICA, NORTH_AMERICA, OCEANIA}) {
            for (String country : countries) {
                if (!area.contains(country)) {
                    excluded.add(country);
                }
            }
        }
        return excluded.toArray(new String[0]);
    }

    private static String[] getArea(int locationFilter) {
        switch (locationFilter) {
            case GameSettings.LOCATION_FILTER_EUROPE:
                return EUROPE;
            case GameSettings.LOCATION_FILTER_USA:
                return USA;
            case GameSettings.LOCATION_FILTER_ASIA:
                return ASIA;
            case GameSettings.LOCATION_FILTER_AFRICA:
                return AFRICA;
            case GameSettings.LOCATION_FILTER_SOUTH_AMERICA:
                return SOUTH_AMERICA;
            case GameSettings.LOCATION_FILTER_NORTH_AMERICA:
                return NORTH_AMERICA;
            default:
                return OCEANIA;
        }
    }
}
