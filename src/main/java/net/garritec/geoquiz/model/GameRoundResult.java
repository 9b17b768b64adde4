/*
 * Holds one round's outcome, set field by field during play: the round number, fixed at
 * construction, the true and guessed coordinates, the distance, hints used and score, and the
 * original position, pano id and sequence id. Only the distance, hints, score and pano id have
 * getters.
 */
package net.garritec.geoquiz.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Result of one round: where the location was, where the player guessed, the distance in km and
 * the score. A round lost to the timer has the guess 360/360 and the distance Integer.MAX_VALUE.
 */
public class GameRoundResult {

    /**
     * Fixed by the constructor; no setter changes it.
     */
    private int round;
    private double actualLat;
    private double actualLng;
    private double guessedLat;
    private double guessedLng;
    /**
     * Stored as a double. Integer.MAX_VALUE converts to a double exactly, so an equality test
     * against it still matches a round lost to the timer.
     */
    private double distance;
    private int hintsUsed;
    private int score;
    private LatLng orgLatLng;
    private String orgPanoId;
    private String seqId;

    public GameRoundResult(int round) {
        this.round = round;
    }

    public void setActualLat(double actualLat) {
        this.actualLat = actualLat;
    }

    public void setActualLng(double actualLng) {
        this.actualLng = actualLng;
    }

    public void setGuessedLat(double guessedLat) {
        this.guessedLat = guessedLat;
    }

    public void setGuessedLng(double guessedLng) {
        this.guessedLng = guessedLng;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getHintsUsed() {
        return hintsUsed;
    }

    public void setHintsUsed(int hintsUsed) {
        this.hintsUsed = hintsUsed;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setOrgLatLng(LatLng orgLatLng) {
        this.orgLatLng = orgLatLng;
    }

    public String getOrgPanoId() {
        return orgPanoId;
    }

    public void setOrgPanoId(String orgPanoId) {
        this.orgPanoId = orgPanoId;
    }

    public void setSeqId(String seqId) {
        this.seqId = seqId;
    }
}
