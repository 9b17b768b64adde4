/*
 * Groups the new Elo values for the player and the opponent with both total scores; the
 * constructor sets all four from its arguments, in that order.
 */
package net.garritec.geoquiz.model;

public class MultiplayerResult {

    private int newElo;
    private int newOpponentElo;
    
    private int totalScore;
    private int opponentTotalScore;

    public MultiplayerResult(int newElo, int newOpponentElo, int totalScore, int opponentTotalScore) {
        this.newElo = newElo;
        this.newOpponentElo = newOpponentElo;
        this.totalScore = totalScore;
        this.opponentTotalScore = opponentTotalScore;
    }
}
