/*
 * Holds one challenge: an id, a name and five panoramas, each with an id string, a display name
 * and a latitude/longitude, plus score, difficulty, level and progress flags. Gson fills it from
 * JSON. It uses the @SerializedName keys for the snake_case panorama fields and, under Gson's
 * default naming, the field names themselves for the rest. The class only stores values; nothing
 * here checks them or ties the five panoramas together, so callers read them slot by slot through
 * the numbered getters.
 */
package net.garritec.geoquiz.model;

import com.google.gson.annotations.SerializedName;

public class Challenge {

    private int id;
    private String name;
    /**
     * The five panoramas live in numbered slots 1 to 5 rather than in a list; a sixth would need
     * its own four fields, annotations and accessors.
     */
    private String pano1;
    /**
     * The JSON key differs from the field name, so renaming the field keeps parsing intact, but
     * changing the annotation string breaks parsing of existing data.
     */
    @SerializedName("pano1_name")
    private String pano1Name;
    /**
     * A key absent from the JSON leaves this at 0.0, which is also a real coordinate, so a missing
     * position can't be told apart from one at latitude 0, longitude 0.
     */
    @SerializedName("pano1_lat")
    private double pano1Lat;
    @SerializedName("pano1_lng")
    private double pano1Lng;
    private String pano2;
    @SerializedName("pano2_name")
    private String pano2Name;
    @SerializedName("pano2_lat")
    private double pano2Lat;
    @SerializedName("pano2_lng")
    private double pano2Lng;
    private String pano3;
    @SerializedName("pano3_name")
    private String pano3Name;
    @SerializedName("pano3_lat")
    private double pano3Lat;
    @SerializedName("pano3_lng")
    private double pano3Lng;
    private String pano4;
    @SerializedName("pano4_name")
    private String pano4Name;
    @SerializedName("pano4_lat")
    private double pano4Lat;
    @SerializedName("pano4_lng")
    private double pano4Lng;
    private String pano5;
    @SerializedName("pano5_name")
    private String pano5Name;
    @SerializedName("pano5_lat")
    private double pano5Lat;
    @SerializedName("pano5_lng")
    private double pano5Lng;
    /**
     * Not annotated, so Gson maps it by its own name; the same goes for the four fields below.
     */
    private int score;
    /**
     * The getter is isCurrentChallenge() and the setter is setCurrentChallenge, but Gson reads the
     * field name, so the JSON key is isCurrentChallenge.
     */
    private boolean isCurrentChallenge;
    /**
     * A float here, while GameSettings keeps difficulty as a double.
     */
    private float difficulty;
    private boolean completed;
    private int level;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The panorama getters return the stored string as is; a slot missing from the JSON returns
     * null.
     */
    public String getPano1() {
        return pano1;
    }

    public void setPano1(String pano1) {
        this.pano1 = pano1;
    }

    public String getPano1Name() {
        return pano1Name;
    }

    public void setPano1Name(String pano1Name) {
        this.pano1Name = pano1Name;
    }

    public String getPano2() {
        return pano2;
    }

    public void setPano2(String pano2) {
        this.pano2 = pano2;
    }

    public String getPano2Name() {
        return pano2Name;
    }

    public void setPano2Name(String pano2Name) {
        this.pano2Name = pano2Name;
    }

    public String getPano3() {
        return pano3;
    }

    public void setPano3(String pano3) {
        this.pano3 = pano3;
    }

    public String getPano3Name() {
        return pano3Name;
    }

    public void setPano3Name(String pano3Name) {
        this.pano3Name = pano3Name;
    }

    public String getPano4() {
        return pano4;
    }

    public void setPano4(String pano4) {
        this.pano4 = pano4;
    }

    public String getPano4Name() {
        return pano4Name;
    }

    public void setPano4Name(String pano4Name) {
        this.pano4Name = pano4Name;
    }

    public String getPano5() {
        return pano5;
    }

    public void setPano5(String pano5) {
        this.pano5 = pano5;
    }

    public String getPano5Name() {
        return pano5Name;
    }

    public void setPano5Name(String pano5Name) {
        this.pano5Name = pano5Name;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Reports the flag as last set or parsed; nothing in this class clears it when another
     * challenge becomes current.
     */
    public boolean isCurrentChallenge() {
        return isCurrentChallenge;
    }

    public void setCurrentChallenge(boolean currentChallenge) {
        isCurrentChallenge = currentChallenge;
    }

    public float getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(float difficulty) {
        this.difficulty = difficulty;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The coordinate getters return the raw values as parsed; no range check is applied.
     */
    public double getPano1Lat() {
        return pano1Lat;
    }

    public void setPano1Lat(double pano1Lat) {
        this.pano1Lat = pano1Lat;
    }

    public double getPano1Lng() {
        return pano1Lng;
    }

    public void setPano1Lng(double pano1Lng) {
        this.pano1Lng = pano1Lng;
    }

    public double getPano2Lat() {
        return pano2Lat;
    }

    public void setPano2Lat(double pano2Lat) {
        this.pano2Lat = pano2Lat;
    }

    public double getPano2Lng() {
        return pano2Lng;
    }

    public void setPano2Lng(double pano2Lng) {
        this.pano2Lng = pano2Lng;
    }

    public double getPano3Lat() {
        return pano3Lat;
    }

    public void setPano3Lat(double pano3Lat) {
        this.pano3Lat = pano3Lat;
    }

    public double getPano3Lng() {
        return pano3Lng;
    }

    public void setPano3Lng(double pano3Lng) {
        this.pano3Lng = pano3Lng;
    }

    public double getPano4Lat() {
        return pano4Lat;
    }

    public void setPano4Lat(double pano4Lat) {
        this.pano4Lat = pano4Lat;
    }

    public double getPano4Lng() {
        return pano4Lng;
    }

    public void setPano4Lng(double pano4Lng) {
        this.pano4Lng = pano4Lng;
    }

    public double getPano5Lat() {
        return pano5Lat;
    }

    public void setPano5Lat(double pano5Lat) {
        this.pano5Lat = pano5Lat;
    }

    public double getPano5Lng() {
        return pano5Lng;
    }

    /**
     * Last of the five coordinate pairs; the numbering matches the pano5 id and name fields above.
     */
    public void setPano5Lng(double pano5Lng) {
        this.pano5Lng = pano5Lng;
    }
}
