package net.garritec.geoquiz.helper;

public class EloHelper {
    /**
     * Computes 1 / (1 + 10^((rating1 - rating2) / 400)), the expected score of the rating2 player.
     * Equal ratings give 0.5, and rating1 leading by 400 gives about 0.09.
     */
    public static float probability(float rating1, float rating2) {
        return 1.0F * 1.0F / (1 + 1.0F *
                (float) Math.pow(10, 1.0F * (rating1 - rating2) / 400));

    }

    /**
     * playerAWon true means player A won. Both K factors come from Ra, and Pa + Pb = 1.
     */
    public static int[] calculateEloRating(float Ra, float Rb, boolean playerAWon) {


        // To calculate the Winning
        // Probability of Player B
        int defaultK = determineK(Ra);

        float Pb = probability(Ra, Rb);

        // To calculate the Winning
        // Probability of Player A
        float Pa = probability(Rb, Ra);

        // Case -1 When Player A wins
        // Updating the Elo Ratings
        if (playerAWon == true) {
            Ra = Ra + defaultK * (1 - Pa);
            Rb = Rb + defaultK * (0 - Pb);
        }

        // Case -2 When Player B wins
        // Updating the Elo Ratings
        else {
            Ra = Ra + defaultK * (0 - Pa);
            Rb = Rb + defaultK * (1 - Pb);
        }
        System.out.print("Ra = " + (Math.round(Ra * 1000000.0) / 1000000.0) + " Rb = " + (Math.round(Rb * 1000000.0) / 1000000.0));

        // Rounding to six decimals and then casting truncates toward zero, so 1516.8 becomes 1516.
        return new int[] {(int)(Math.round(Ra * 1000000.0) / 1000000.0),(int)(Math.round(Rb * 1000000.0) / 1000000.0)};

    }

    /**
     * The outcome is graded by margin. A winner gets 0.75 + margin/25000, capped at 1 from a 6250
     * margin. A loser gets 0.25 - margin/25000, floored at 0. Equal scores take the loser branch
     * at 0.25.
     */
    public static int calculate2PlayersRating (int rating1, int rating2, int score1, int score2) {
        double result = 0;
        if (score1 > score2) {
            result = 0.75+1.0*(score1 - score2)/25000;
            if (result > 1) {
                result = 1;
            }
        } else {
            result = 0.25-1.0*(score2 - score1)/25000;
            if (result < 0) {
                result = 0;
            }
        }
        // Example: both players at 1500, winning by 5000 gives 1500 + 32 * (0.95 - 0.5) = 1514.4,
        // which rounds to 1514.
        double expectedResult = 1.0 / (1.0 + Math.pow(10.0, 1.0 * (rating2 - rating1) / 400));
        int rating = (int)Math.round(rating1 + determineK(rating1) * (result - expectedResult));
        // A winner never loses rating and a loser never gains rating
        if ((score1 > score2 && rating < rating1) || (score1 < score2 && rating > rating1)) {
            rating = rating1;
        }
        return rating;
    }

    /**
     * K is 32 below 2000, 24 from 2000 up to 2400, and 16 at 2400 and above.
     */
    public static int determineK (float rating) {
        if (rating < 2000) {
            return 32;
        } else if (rating >= 2000 && rating < 2400) {
            return 24;
        } else {
            return 16;
        }
    }
}
