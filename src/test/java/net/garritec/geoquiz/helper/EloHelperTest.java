package net.garritec.geoquiz.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * New rating = round(R1 + K(R1) * (result - 1 / (1 + 10^((R2 - R1) / 400)))), with the result
 * graded by margin: a winner 0.75 + margin / 25000 (at most 1), a loser or a tie 0.25 -
 * margin / 25000 (at least 0).
 */
public class EloHelperTest {

    @Test
    public void marginGradesTheResult() {
        // equal ratings expect 0.5; K = 32
        assertEquals(1514, EloHelper.calculate2PlayersRating(1500, 1500, 30000, 25000)); // 1500 + 32 * 0.45
        assertEquals(1486, EloHelper.calculate2PlayersRating(1500, 1500, 25000, 30000)); // 1500 - 32 * 0.45
        assertEquals(1516, EloHelper.calculate2PlayersRating(1500, 1500, 40000, 10000)); // capped at 1
        assertEquals(1484, EloHelper.calculate2PlayersRating(1500, 1500, 10000, 40000)); // floored at 0
        assertEquals(1492, EloHelper.calculate2PlayersRating(1500, 1500, 20000, 20000)); // a tie scores 0.25
    }

    @Test
    public void expectationFollowsTheRatingGap() {
        // 200 ahead expects 1 / (1 + 10^-0.5) = 0.7597: 1700 + 32 * 0.2403 = 1707.7
        assertEquals(1708, EloHelper.calculate2PlayersRating(1700, 1500, 40000, 20000));
        // a narrow win of the favourite (1900 + 32 * (0.75 - 0.909)) keeps the rating
        assertEquals(1900, EloHelper.calculate2PlayersRating(1900, 1500, 20001, 20000));
        // a narrow loss of the outsider (1500 + 32 * (0.25 - 0.091)) gains nothing
        assertEquals(1500, EloHelper.calculate2PlayersRating(1500, 1900, 20000, 20001));
    }

    @Test
    public void kFactorFallsWithRating() {
        assertEquals(32, EloHelper.determineK(1999.9f));
        assertEquals(24, EloHelper.determineK(2000));
        assertEquals(24, EloHelper.determineK(2399.9f));
        assertEquals(16, EloHelper.determineK(2400));
        assertEquals(2011, EloHelper.calculate2PlayersRating(2000, 2000, 30000, 25000)); // 2000 + 24 * 0.45
        assertEquals(2407, EloHelper.calculate2PlayersRating(2400, 2400, 30000, 25000)); // 2400 + 16 * 0.45
    }
}
