/*
 * Describes how one game is set up: location type and filter, time limit, difficulty, image
 * source, optional predefined locations, the active challenge, and opponent data for multiplayer.
 * Each option is a plain int code taken from the constants below, with no check that a value
 * passed to a setter is one of them. Fields are read and written through getters and setters. The
 * list getters hand out the live lists, so callers can add to them in place.
 */
package net.garritec.geoquiz.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GameSettings {

    /**
     * Field initializers may use the constants declared further down because those are
     * compile-time constants.
     */
    private int locationType = LOCATION_TYPES_RANDOM;
    /**
     * Left at 0, which is LOCATION_FILTER_WORLD, until set.
     */
    private int locationFilter;
    private int timeLimit;
    /**
     * Double here, while Challenge stores difficulty as a float.
     */
    private double difficulty;
    /**
     * Defaults to 0, which is QUALITY_STREETVIEW.
     */
    private int quality;
    private boolean showLocationNames;
    /**
     * Starts as LOCATION_TYPES_RANDOM like locationType, but is stored separately from it.
     */
    private int randomTempGameType = LOCATION_TYPES_RANDOM;
    /**
     * Both predefined lists start empty rather than null; their setters can still replace them
     * with null.
     */
    private List<String> predefinedLocations = new ArrayList<>();
    private List<LatLng> predefinedLatLng = new ArrayList<>();

    private ChallengeGroup currentChallengeGroup;
    private Challenge currentChallenge;

    //for multiplayer
    private List<Integer> opponentScore = new ArrayList<>();
    /**
     * The three opponent lists start empty and are independent; nothing here keeps their sizes in
     * step.
     */
    private List<Float> opponentDistance = new ArrayList<>();
    private List<LatLng> opponentLatLng = new ArrayList<>();
    private String opponentName;
    private String opponentID;
    /**
     * The Elo values default to 0 and gameId to null until a multiplayer game sets them.
     */
    private int opponentElo;
    private int ownElo;
    private String gameId;



    public static final int LOCATION_TYPES_RANDOM = 0;
    public static final int LOCATION_TYPES_COUNTRYSIDE = 1;
    public static final int LOCATION_TYPES_VILLAGES = 2;
    public static final int LOCATION_TYPES_TOWNS = 3;
    public static final int LOCATION_TYPES_CITIES = 4;

    /**
     * The filter codes are not contiguous (0 to 2, then 10 to 14), so they can't be used directly
     * as array indexes.
     */
    public static final int LOCATION_FILTER_EUROPE = 1;
    public static final int LOCATION_FILTER_USA = 2;
    public static final int LOCATION_FILTER_WORLD = 0;
    public static final int LOCATION_FILTER_ASIA = 10;
    public static final int LOCATION_FILTER_AFRICA = 11;
    public static final int LOCATION_FILTER_SOUTH_AMERICA = 12;
    public static final int LOCATION_FILTER_NORTH_AMERICA = 13;
    public static final int LOCATION_FILTER_OCEANIA = 14;

    /**
     * The image source codes run from 0 to 3.
     */
    public static final  int QUALITY_STREETVIEW = 0;
    public static final  int QUALITY_MAPILLARY = 1;
    public static final  int QUALITY_ABC = 2;
    public static final  int QUALITY_MAPILLARY_V4 = 3;

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public int getLocationFilter() {
        return locationFilter;
    }

    public void setLocationFilter(int locationFilter) {
        this.locationFilter = locationFilter;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }


    public double getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(double difficulty) {
        this.difficulty = difficulty;
    }

    public boolean isShowLocationNames() {
        return showLocationNames;
    }

    public void setShowLocationNames(boolean showLocationNames) {
        this.showLocationNames = showLocationNames;
    }

    public int getRandomTempGameType() {
        return randomTempGameType;
    }

    public void setRandomTempGameType(int randomTempGameType) {
        this.randomTempGameType = randomTempGameType;
    }

    public List<String> getPredefinedLocations() {
        return predefinedLocations;
    }

    public void setPredefinedLocations(List<String> predefinedLocations) {
        this.predefinedLocations = predefinedLocations;
    }

    public List<LatLng> getPredefinedLatLng() {
        return predefinedLatLng;
    }

    public void setPredefinedLatLng(List<LatLng> predefinedLatLng) {
        this.predefinedLatLng = predefinedLatLng;
    }

    public ChallengeGroup getCurrentChallengeGroup() {
        return currentChallengeGroup;
    }

    public void setCurrentChallengeGroup(ChallengeGroup currentChallengeGroup) {
        this.currentChallengeGroup = currentChallengeGroup;
    }

    public Challenge getCurrentChallenge() {
        return currentChallenge;
    }

    public void setCurrentChallenge(Challenge currentChallenge) {
        this.currentChallenge = currentChallenge;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes these settings.
     */
    public List<Integer> getOpponentScore() {
        return opponentScore;
    }

    public void setOpponentScore(List<Integer> opponentScore) {
        this.opponentScore = opponentScore;
    }

    public List<Float> getOpponentDistance() {
        return opponentDistance;
    }

    public void setOpponentDistance(List<Float> opponentDistance) {
        this.opponentDistance = opponentDistance;
    }

    public List<LatLng> getOpponentLatLng() {
        return opponentLatLng;
    }

    public void setOpponentLatLng(List<LatLng> opponentLatLng) {
        this.opponentLatLng = opponentLatLng;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public void setOpponentName(String opponentName) {
        this.opponentName = opponentName;
    }

    public String getOpponentID() {
        return opponentID;
    }

    public void setOpponentID(String opponentID) {
        this.opponentID = opponentID;
    }

    public int getOpponentElo() {
        return opponentElo;
    }

    public void setOpponentElo(int opponentElo) {
        this.opponentElo = opponentElo;
    }

    public int getOwnElo() {
        return ownElo;
    }

    public void setOwnElo(int ownElo) {
        this.ownElo = ownElo;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * Stays null for games that never set an id.
     */
    public void setGameId(String gameId) {
        this.gameId = gameId;
    }
}
