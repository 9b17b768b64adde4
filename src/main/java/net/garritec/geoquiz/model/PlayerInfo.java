/*
 * Holds one player's statistics as Gson maps them from JSON: identity, totals, averages and bests
 * with their ranks, five per-slot score maxima, and multiplayer played, won, draw, lost, Elo and
 * rank values. Most methods read or replace one field. getBestRound returns the highest of the
 * five score maxima, and four rank-string methods turn a rank into text, giving a dash when the
 * rank is not positive. Missing JSON keys leave numbers at 0, so an absent rank also comes out as
 * a dash.
 */
package net.garritec.geoquiz.model;

import com.google.gson.annotations.SerializedName;

/**
 * Only the four ...RankString methods treat a rank of 0 or below specially; the int getters return
 * the raw value, and multiplayerEloRank and multiplayerRank have no String form.
 */
public class PlayerInfo {

    @SerializedName("player_id")
    private String playerId;

    @SerializedName("player_name")
    private String playerName;

    @SerializedName("games_played")
    private int gamesPlayed;

    @SerializedName("total_score")
    private int totalScore;

    @SerializedName("best_score")
    private int bestScore;

    @SerializedName("best_score_rank")
    private int bestScoreRank;

    /**
     * averageScore is a float while totalScore and gamesPlayed are ints; the class keeps the
     * parsed value and never recomputes it from them.
     */
    @SerializedName("average_score")
    private float averageScore;

    @SerializedName("average_score_rank")
    private int averageScoreRank;

    @SerializedName("games_played_rank")
    private int gamesPlayedRank;

    @SerializedName("total_score_rank")
    private int totalScoreRank;

    /**
     * The keys score1_max to score5_max map to score1max to score5max, without the underscore;
     * getBestRound combines these five.
     */
    @SerializedName("score1_max")
    private int score1max;

    @SerializedName("score2_max")
    private int score2max;

    @SerializedName("score3_max")
    private int score3max;

    @SerializedName("score4_max")
    private int score4max;

    @SerializedName("score5_max")
    private int score5max;

    @SerializedName("multiplayer_played")
    private int multiplayerPlayed;

    @SerializedName("multiplayer_won")
    private int multiplayerWon;

    @SerializedName("multiplayer_draw")
    private int multiplayerDraw;

    @SerializedName("multiplayer_lost")
    private int multiplayerLost;

    @SerializedName("multiplayer_elo")
    private int multiplayerElo;

    @SerializedName("multiplayer_elo_rank")
    private int multiplayerEloRank;

    /**
     * multiplayer_rank and multiplayer_elo_rank are separate keys held in separate fields.
     */
    @SerializedName("multiplayer_rank")
    private int multiplayerRank;

    /**
     * Accessors read or assign a field directly; getBestRound and the rank-string methods compute
     * their result on each call, so a setter takes effect on the next call.
     */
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

    public int getGamesPlayed() {
        return gamesPlayed;
    }

    public void setGamesPlayed(int gamesPlayed) {
        this.gamesPlayed = gamesPlayed;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public int getBestScore() {
        return bestScore;
    }

    /**
     * Nests Math.max to take the largest of the five score maxima: 3200, 4100, 0, 4950 and 2800
     * give 4950, and if all five keys are absent the result is 0. It does not read bestScore.
     */
    public int getBestRound() {
        return Math.max(getScore1max(), Math.max(getScore2max(), Math.max(getScore3max(), Math.max(getScore4max(), getScore5max()))));
    }

    public void setBestScore(int bestScore) {
        this.bestScore = bestScore;
    }

    public float getAverageScore() {
        return averageScore;
    }

    public void setAverageScore(float averageScore) {
        this.averageScore = averageScore;
    }

    public int getGamesPlayedRank() {
        return gamesPlayedRank;
    }

    public int getMultiplayerPlayed() {
        return multiplayerPlayed;
    }

    public void setMultiplayerPlayed(int multiplayerPlayed) {
        this.multiplayerPlayed = multiplayerPlayed;
    }

    public int getMultiplayerWon() {
        return multiplayerWon;
    }

    public void setMultiplayerWon(int multiplayerWon) {
        this.multiplayerWon = multiplayerWon;
    }

    public int getMultiplayerDraw() {
        return multiplayerDraw;
    }

    public void setMultiplayerDraw(int multiplayerDraw) {
        this.multiplayerDraw = multiplayerDraw;
    }

    public int getMultiplayerLost() {
        return multiplayerLost;
    }

    public void setMultiplayerLost(int multiplayerLost) {
        this.multiplayerLost = multiplayerLost;
    }

    public int getMultiplayerElo() {
        return multiplayerElo;
    }

    public void setMultiplayerElo(int multiplayerElo) {
        this.multiplayerElo = multiplayerElo;
    }

    public int getMultiplayerEloRank() {
        return multiplayerEloRank;
    }

    public void setMultiplayerEloRank(int multiplayerEloRank) {
        this.multiplayerEloRank = multiplayerEloRank;
    }

    /**
     * Returns the rank as decimal text when it is above zero, so 7 gives "7"; 0, the default for a
     * missing key, and any negative value give "-". The other three ...RankString methods follow
     * the same pattern.
     */
    public String getGamesPlayedRankString() {
        if (gamesPlayedRank > 0) {
            return "" + gamesPlayedRank;
        } else {
            return "-";
        }
    }

    public void setGamesPlayedRank(int gamesPlayedRank) {
        this.gamesPlayedRank = gamesPlayedRank;
    }

    public int getTotalScoreRank() {
        return totalScoreRank;
    }

    public String getTotalScoreRankString() {
        if (totalScoreRank > 0) {
            return "" + totalScoreRank;
        } else {
            return "-";
        }
    }

    public void setTotalScoreRank(int totalScoreRank) {
        this.totalScoreRank = totalScoreRank;
    }

    public int getAverageScoreRank() {
        return averageScoreRank;
    }

    public String getAverageScoreRankString() {
        if (averageScoreRank > 0) {
            return "" + averageScoreRank;
        } else {
            return "-";
        }
    }

    public void setAverageScoreRank(int averageScoreRank) {
        this.averageScoreRank = averageScoreRank;
    }

    public int getBestScoreRank() {
        return bestScoreRank;
    }

    public String getBestScoreRankString() {
        if (bestScoreRank > 0) {
            return "" + bestScoreRank;
        } else {
            return "-";
        }
    }

    public void setBestScoreRank(int bestScoreRank) {
        this.bestScoreRank = bestScoreRank;
    }

    public int getScore1max() {
        return score1max;
    }

    public void setScore1max(int score1max) {
        this.score1max = score1max;
    }

    public int getScore2max() {
        return score2max;
    }

    public void setScore2max(int score2max) {
        this.score2max = score2max;
    }

    public int getScore3max() {
        return score3max;
    }

    public void setScore3max(int score3max) {
        this.score3max = score3max;
    }

    public int getScore4max() {
        return score4max;
    }

    public void setScore4max(int score4max) {
        this.score4max = score4max;
    }

    public int getScore5max() {
        return score5max;
    }

    public void setScore5max(int score5max) {
        this.score5max = score5max;
    }

    public int getMultiplayerRank() {
        return multiplayerRank;
    }

    public void setMultiplayerRank(int multiplayerRank) {
        this.multiplayerRank = multiplayerRank;
    }
}
