/*
 * Holds the state of one quiz session across configuration changes: the round counter, per-round
 * results, hint usage, the player identity and the current and original map positions.
 * startNewGame must run before a game starts, because it sets the round to 1 and empties the
 * results and the predefined and opponent data kept in GameSettings. Scores are derived on demand
 * by summing stored round results or the opponent's score list. Whether a game is multiplayer or
 * predefined is also derived from GameSettings, never stored.
 */
package net.garritec.geoquiz.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.google.android.gms.games.Player;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import net.garritec.geoquiz.model.GameRoundResult;
import net.garritec.geoquiz.model.GameSettings;

public class GeoQuizViewModel extends AndroidViewModel {
    private static String TAG = "GeoQuizViewModel";

    protected int gameRound = 0;
    /**
     * Five rounds unless changed; this also scales getMaxScore.
     */
    protected int maxGameRounds = 5;
    protected int hintsUsed = 0;
    protected boolean flagHintUsed;
    protected int reportedPanos;

    /**
     * Keyed by round number, so storing a second result for the same round replaces the first
     * rather than adding to the total.
     */
    protected HashMap<Integer, GameRoundResult> gameRoundResults = new HashMap<>();
    protected GameSettings gameSettings = new GameSettings();
    protected Player player = null;
    protected String playerAlternativeName;

    /**
     * The org fields hold the round's original location and panorama identifiers, kept apart from
     * currentLatLng, which the caller can move independently.
     */
    protected LatLng orgLatLng;
    protected String orgPanoId;
    protected String orgSequenceId;
    protected LatLng currentLatLng;

    public GeoQuizViewModel(Application application) {
        super(application);
    }

    public int getGameRound() {
        return gameRound;
    }

    public void setGameRound(int gameRound) {
        this.gameRound = gameRound;
    }

    public void incrementGameRound() {
        this.gameRound ++;
    }

    public int getHintsUsed() {
        return hintsUsed;
    }

    public void setHintsUsed(int hintsUsed) {
        this.hintsUsed = hintsUsed;
    }

    public void incrementHintsUsed() {
        this.hintsUsed ++;
    }

    public String getUserId() {
        // With a player this yields "displayName / playerId"; without one it falls back to the
        // alternative name, which may itself be null.
        return player != null ? player.getDisplayName() + " / " + player.getPlayerId() : playerAlternativeName;
    }
    public HashMap<Integer, GameRoundResult> getGameRoundResults() {
        return gameRoundResults;
    }

    public void storeGameRoundResult(int gameRound, GameRoundResult gameRoundResult) {
        this.gameRoundResults.put(gameRound, gameRoundResult);
    }

    /**
     * Sums only rounds stored so far; with no results it returns 0.
     */
    public int getTotalScore() {

        int total = 0;
        for (GameRoundResult gr : gameRoundResults.values()) {
            total += gr.getScore();
        }

        return total;
    }

    public int getOpponentTotalScore() {

        int total = 0;
        // Adds up every entry in the opponent's per-round score list; an empty list gives 0.
        for (Integer score : gameSettings.getOpponentScore()) {
            total += score;
        }

        return total;
    }

    public int getMaxScore() {

        // Each round is worth at most 10000, so with the default 5 rounds this is 50000.
        return getMaxGameRounds() * 10000;

    }

    /**
     * Resets counters and clears the shared GameSettings collections in place rather than
     * replacing the object, so any other holder of those lists also sees them emptied.
     */
    public void startNewGame() {

        setGameRound(1);
        this.gameRoundResults.clear();
        hintsUsed = 0;
        flagHintUsed = false;

        getGameSettings().getPredefinedLocations().clear();
        getGameSettings().getPredefinedLatLng().clear();
        getGameSettings().getOpponentDistance().clear();
        getGameSettings().getOpponentLatLng().clear();
        getGameSettings().getOpponentScore().clear();

        // Clearing the opponent name makes isMultiplayer false until a new opponent is set.
        getGameSettings().setCurrentChallengeGroup(null);
        getGameSettings().setCurrentChallenge(null);

        getGameSettings().setOpponentName(null);
        getGameSettings().setOpponentID(null);
        // -1 marks that no opponent rating is known.
        getGameSettings().setOpponentElo(-1);
        getGameSettings().setGameId(null);

        reportedPanos = 0;
    }

    public int getMaxGameRounds() {
        return maxGameRounds;
    }

    public void setMaxGameRounds(int maxGameRounds) {
        this.maxGameRounds = maxGameRounds;
    }

    public LatLng getCurrentLatLng() {
        return currentLatLng;
    }

    public void setCurrentLatLng(LatLng currentLatLng) {
        this.currentLatLng = currentLatLng;
    }

    public GameSettings getGameSettings() {
        return gameSettings;
    }

    public boolean isMultiplayer() {
        // Multiplayer is inferred purely from an opponent name being present.
        return getGameSettings().getOpponentName() != null;
    }

    public void setGameSettings(GameSettings gameSettings) {
        this.gameSettings = gameSettings;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public String getPlayerAlternativeName() {
        return playerAlternativeName;
    }

    public void setPlayerAlternativeName(String playerAlternativeName) {
        this.playerAlternativeName = playerAlternativeName;
    }

    public LatLng getOrgLatLng() {
        return orgLatLng;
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

    public boolean isPreDefinedGame() {
        // Any predefined location in the settings turns the game into a predefined one;
        // startNewGame empties the list, so this is false afterwards until locations are added
        // again.
        return !getGameSettings().getPredefinedLocations().isEmpty();
    }

    public String getOrgSequenceId() {
        return orgSequenceId;
    }

    public void setOrgSequenceId(String orgSequenceId) {
        this.orgSequenceId = orgSequenceId;
    }

    public String getPlayerName() {
        if (player == null) {
            return getPlayerAlternativeName();
        } else {
            return player.getDisplayName();
        }
    }

    /**
     * Without a signed-in player the alternative name also serves as the id, so name and id are
     * the same string.
     */
    public String getPlayerId() {
        if (player == null) {
            return getPlayerAlternativeName();
        } else {
            return player.getPlayerId();
        }

    }

    public int getReportedPanos() {
        return reportedPanos;
    }

    public void setReportedPanos(int reportedPanos) {
        this.reportedPanos = reportedPanos;
    }

    public boolean isFlagHintUsed() {
        return flagHintUsed;
    }

    public void setFlagHintUsed(boolean flagHintUsed) {
        this.flagHintUsed = flagHintUsed;
    }
}
