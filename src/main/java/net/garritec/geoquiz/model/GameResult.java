/*
 * Bundles the settings a game was played with and its per-round results, plus optional player and
 * multiplayer details that are filled in later through setters.
 */
package net.garritec.geoquiz.model;

import java.util.HashMap;

public class GameResult {

    private GameSettings gameSettings;
    /**
     * Keyed by round number; a HashMap keeps no order, so iterate over sorted keys to list rounds
     * in sequence.
     */
    private HashMap<Integer, GameRoundResult> gameRoundResultHashMap; //round number and result

    private String playerName;
    private String playerID;
    private MultiplayerResult multiplayerResult;



    /**
     * Stores both references as given, without copying, so later changes to the caller's map or
     * settings show up here; player name, ID and multiplayer result stay null until set.
     */
    public GameResult(GameSettings gameSettings, HashMap<Integer, GameRoundResult> gameRoundResultHashMap) {
        this.gameRoundResultHashMap = gameRoundResultHashMap;
        this.gameSettings = gameSettings;


    }

    public HashMap<Integer, GameRoundResult> getGameRoundResultHashMap() {
        return gameRoundResultHashMap;
    }

    public void setGameRoundResultHashMap(HashMap<Integer, GameRoundResult> gameRoundResultHashMap) {
        this.gameRoundResultHashMap = gameRoundResultHashMap;
    }

    public GameSettings getGameSettings() {
        return gameSettings;
    }

    public void setGameSettings(GameSettings gameSettings) {
        this.gameSettings = gameSettings;
    }

    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public MultiplayerResult getMultiplayerResult() {
        return multiplayerResult;
    }

    public void setMultiplayerResult(MultiplayerResult multiplayerResult) {
        this.multiplayerResult = multiplayerResult;
    }
}
