/*
 * Holds one multiplayer game record as Gson maps it from JSON: the game settings, a player's
 * identity and two Elo values, then five numbered slots. Each slot holds a target latitude,
 * longitude and pano string, a guessed latitude and longitude, a score and a distance. Each
 * @SerializedName ties a field to its snake_case key, so reading and writing JSON both use those
 * keys whatever the Java field is called. Keys missing from the JSON leave the field at its Java
 * default, 0 for numbers and null for strings, and the accessors only read or replace a field.
 */
package net.garritec.geoquiz.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson builds instances through the implicit no-argument constructor and fills fields by
 * reflection, so parsing does not go through the setters. Renaming a field does nothing while its
 * annotation value stays the same, but changing an annotation value breaks matching with the JSON.
 */
public class MultiplayerGame {

    /**
     * Numeric id under key "id", kept separate from the String gameId below; both come from the
     * same JSON object and nothing here links them.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("game_id")
    private String gameId;

    /**
     * The settings from locationType through timeLimit arrive as raw numbers, and this class does
     * not interpret their codes, so any mapping to meaning lies with the callers.
     */
    @SerializedName("location_type")
    private int locationType;

    @SerializedName("location_filter")
    private int locationFilter;

    @SerializedName("quality")
    private int quality;

    /**
     * Difficulty is the only setting stored as a double, so a fractional JSON value survives here,
     * while the int settings cannot hold fractions.
     */
    @SerializedName("difficulty")
    private double difficulty;

    /**
     * Stored as an int rather than a boolean, so callers test its number themselves.
     */
    @SerializedName("show_location_names")
    private int showLocationNames;

    @SerializedName("time_limit")
    private int timeLimit;

    /**
     * Player id is a String under the same player_id key that PlayerInfo uses, so values from both
     * models can be compared with equals.
     */
    @SerializedName("player_id")
    private String playerId;

    @SerializedName("player_name")
    private String playerName;

    @SerializedName("multiplayer_elo")
    private int multiplayerElo;

    /**
     * multiplayer_own_elo is a separate key from multiplayer_elo; Gson fills each one
     * independently, and this field's accessors sit at the end of the class.
     */
    @SerializedName("multiplayer_own_elo")
    private int multiplayerOwnElo;

    /**
     * Suffixes 1 to 5 line up across lat, lng, pano, guessLat, guessLng, score and distance: slot
     * 3, for example, is lat3, lng3 and pano3 with guessLat3, guessLng3, score3 and distance3.
     * There is no array or loop over slots, so a sixth slot needs a new field, annotation and
     * accessor pair in each of the seven groups.
     */
    @SerializedName("lat1")
    private double lat1;

    @SerializedName("lat2")
    private double lat2;

    @SerializedName("lat3")
    private double lat3;

    @SerializedName("lat4")
    private double lat4;

    @SerializedName("lat5")
    private double lat5;

    @SerializedName("lng1")
    private double lng1;

    @SerializedName("lng2")
    private double lng2;

    @SerializedName("lng3")
    private double lng3;

    @SerializedName("lng4")
    private double lng4;

    @SerializedName("lng5")
    private double lng5;

    /**
     * The pano fields are the only per-slot Strings, so when their key is absent they stay null,
     * not empty.
     */
    @SerializedName("pano1")
    private String pano1;

    @SerializedName("pano2")
    private String pano2;

    @SerializedName("pano3")
    private String pano3;

    @SerializedName("pano4")
    private String pano4;

    @SerializedName("pano5")
    private String pano5;

    /**
     * A guess coordinate whose key is missing defaults to 0.0, which reads the same as a guess at
     * latitude or longitude 0; nothing here records whether the key was present.
     */
    @SerializedName("guess_lat1")
    private double guessLat1;

    @SerializedName("guess_lat2")
    private double guessLat2;

    @SerializedName("guess_lat3")
    private double guessLat3;

    @SerializedName("guess_lat4")
    private double guessLat4;

    @SerializedName("guess_lat5")
    private double guessLat5;

    @SerializedName("guess_lng1")
    private double guessLng1;

    @SerializedName("guess_lng2")
    private double guessLng2;

    @SerializedName("guess_lng3")
    private double guessLng3;

    @SerializedName("guess_lng4")
    private double guessLng4;

    @SerializedName("guess_lng5")
    private double guessLng5;

    /**
     * Scores are ints, so Gson rejects a fractional JSON value such as 12.5 and the whole parse
     * fails, while 12.0 is accepted as 12.
     */
    @SerializedName("score1")
    private int score1;

    @SerializedName("score2")
    private int score2;

    @SerializedName("score3")
    private int score3;

    @SerializedName("score4")
    private int score4;

    @SerializedName("score5")
    private int score5;

    /**
     * Distances are floats, narrower than the double coordinates; Gson reads the number as a
     * double and narrows it, so very precise values lose digits.
     */
    @SerializedName("distance1")
    private float distance1;

    @SerializedName("distance2")
    private float distance2;

    @SerializedName("distance3")
    private float distance3;

    @SerializedName("distance4")
    private float distance4;

    @SerializedName("distance5")
    private float distance5;

    /**
     * Each accessor below reads or assigns only its own field, with no validation.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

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

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public double getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(double difficulty) {
        this.difficulty = difficulty;
    }

    public int getShowLocationNames() {
        return showLocationNames;
    }

    public void setShowLocationNames(int showLocationNames) {
        this.showLocationNames = showLocationNames;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public int getMultiplayerElo() {
        return multiplayerElo;
    }

    public void setMultiplayerElo(int multiplayerElo) {
        this.multiplayerElo = multiplayerElo;
    }

    /**
     * Coordinate accessors come as one get/set pair per suffix, so code that needs slot n must
     * call the nth method by name, for example getLat2 with getLng2.
     */
    public double getLat1() {
        return lat1;
    }

    public void setLat1(double lat1) {
        this.lat1 = lat1;
    }

    public double getLat2() {
        return lat2;
    }

    public void setLat2(double lat2) {
        this.lat2 = lat2;
    }

    public double getLat3() {
        return lat3;
    }

    public void setLat3(double lat3) {
        this.lat3 = lat3;
    }

    public double getLat4() {
        return lat4;
    }

    public void setLat4(double lat4) {
        this.lat4 = lat4;
    }

    public double getLat5() {
        return lat5;
    }

    public void setLat5(double lat5) {
        this.lat5 = lat5;
    }

    public double getLng1() {
        return lng1;
    }

    public void setLng1(double lng1) {
        this.lng1 = lng1;
    }

    public double getLng2() {
        return lng2;
    }

    public void setLng2(double lng2) {
        this.lng2 = lng2;
    }

    public double getLng3() {
        return lng3;
    }

    public void setLng3(double lng3) {
        this.lng3 = lng3;
    }

    public double getLng4() {
        return lng4;
    }

    public void setLng4(double lng4) {
        this.lng4 = lng4;
    }

    public double getLng5() {
        return lng5;
    }

    public void setLng5(double lng5) {
        this.lng5 = lng5;
    }

    public String getPano1() {
        return pano1;
    }

    public void setPano1(String pano1) {
        this.pano1 = pano1;
    }

    public String getPano2() {
        return pano2;
    }

    public void setPano2(String pano2) {
        this.pano2 = pano2;
    }

    public String getPano3() {
        return pano3;
    }

    public void setPano3(String pano3) {
        this.pano3 = pano3;
    }

    public String getPano4() {
        return pano4;
    }

    public void setPano4(String pano4) {
        this.pano4 = pano4;
    }

    public String getPano5() {
        return pano5;
    }

    public void setPano5(String pano5) {
        this.pano5 = pano5;
    }

    public double getGuessLat1() {
        return guessLat1;
    }

    public void setGuessLat1(double guessLat1) {
        this.guessLat1 = guessLat1;
    }

    public double getGuessLat2() {
        return guessLat2;
    }

    public void setGuessLat2(double guessLat2) {
        this.guessLat2 = guessLat2;
    }

    public double getGuessLat3() {
        return guessLat3;
    }

    public void setGuessLat3(double guessLat3) {
        this.guessLat3 = guessLat3;
    }

    public double getGuessLat4() {
        return guessLat4;
    }

    public void setGuessLat4(double guessLat4) {
        this.guessLat4 = guessLat4;
    }

    public double getGuessLat5() {
        return guessLat5;
    }

    public void setGuessLat5(double guessLat5) {
        this.guessLat5 = guessLat5;
    }

    public double getGuessLng1() {
        return guessLng1;
    }

    public void setGuessLng1(double guessLng1) {
        this.guessLng1 = guessLng1;
    }

    public double getGuessLng2() {
        return guessLng2;
    }

    public void setGuessLng2(double guessLng2) {
        this.guessLng2 = guessLng2;
    }

    public double getGuessLng3() {
        return guessLng3;
    }

    public void setGuessLng3(double guessLng3) {
        this.guessLng3 = guessLng3;
    }

    public double getGuessLng4() {
        return guessLng4;
    }

    public void setGuessLng4(double guessLng4) {
        this.guessLng4 = guessLng4;
    }

    public double getGuessLng5() {
        return guessLng5;
    }

    public void setGuessLng5(double guessLng5) {
        this.guessLng5 = guessLng5;
    }

    public int getScore1() {
        return score1;
    }

    public void setScore1(int score1) {
        this.score1 = score1;
    }

    public int getScore2() {
        return score2;
    }

    public void setScore2(int score2) {
        this.score2 = score2;
    }

    public int getScore3() {
        return score3;
    }

    public void setScore3(int score3) {
        this.score3 = score3;
    }

    public int getScore4() {
        return score4;
    }

    public void setScore4(int score4) {
        this.score4 = score4;
    }

    public int getScore5() {
        return score5;
    }

    public void setScore5(int score5) {
        this.score5 = score5;
    }

    public float getDistance1() {
        return distance1;
    }

    public void setDistance1(float distance1) {
        this.distance1 = distance1;
    }

    public float getDistance2() {
        return distance2;
    }

    public void setDistance2(float distance2) {
        this.distance2 = distance2;
    }

    public float getDistance3() {
        return distance3;
    }

    public void setDistance3(float distance3) {
        this.distance3 = distance3;
    }

    public float getDistance4() {
        return distance4;
    }

    public void setDistance4(float distance4) {
        this.distance4 = distance4;
    }

    public float getDistance5() {
        return distance5;
    }

    public void setDistance5(float distance5) {
        this.distance5 = distance5;
    }

    /**
     * Returns the value parsed from multiplayer_own_elo, which is separate from the one returned
     * by getMultiplayerElo.
     */
    public int getMultiplayerOwnElo() {
        return multiplayerOwnElo;
    }

    public void setMultiplayerOwnElo(int multiplayerOwnElo) {
        this.multiplayerOwnElo = multiplayerOwnElo;
    }
}
