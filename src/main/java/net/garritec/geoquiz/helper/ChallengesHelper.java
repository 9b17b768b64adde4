/*
 * Stores challenge progress in shared preferences and rebuilds challenge groups from it.
 * updateChallengeResult saves the finished challenge's total score and a completion flag under
 * keys made of the group id and challenge id joined by a double underscore. buildChallengeModel
 * reads the same keys to set each challenge's level, score, completed and current flags, and marks
 * the group as passed and as locked or unlocked. Both methods must build keys the same way, or
 * saved progress is not found.
 */
package net.garritec.geoquiz.helper;

import android.content.Context;
import android.util.Log;

import net.garritec.geoquiz.model.Challenge;
import net.garritec.geoquiz.model.ChallengeGroup;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

public class ChallengesHelper {
    /**
     * Overwrites any earlier score for the same challenge, so a replay stores the latest total,
     * not the best one.
     */
    public static void updateChallengeResult(Context context, GeoQuizViewModel viewModel) {
        SharedPrefUtils.putInt(context,"challenge_score_" + viewModel.getGameSettings().getCurrentChallengeGroup().getId() + "__" + viewModel.getGameSettings().getCurrentChallenge().getId(), viewModel.getTotalScore());
        SharedPrefUtils.putBoolean(context,"challenge_completed_" + viewModel.getGameSettings().getCurrentChallengeGroup().getId() + "__" + viewModel.getGameSettings().getCurrentChallenge().getId(), true);
    }

    public static void buildChallengeModel(Context context, ChallengeGroup challengeGroup) {
        Log.i("ChallengesHelper", "buildChallengeModel");
        if (challengeGroup != null) {
            boolean foundCurrentChallenge = false;
            // Levels are 1-based positions in the group's list order.
            int i=1;
            for (Challenge challenge:challengeGroup.getChallenges()) {

                challenge.setLevel(i);
                boolean isCompleted = SharedPrefUtils.getBoolean(context,"challenge_completed_" + challengeGroup.getId() + "__" + challenge.getId(), false);
                challenge.setCompleted(isCompleted);
                challenge.setScore(SharedPrefUtils.getInt(context,"challenge_score_" + challengeGroup.getId() + "__" + challenge.getId()));

                // The first challenge not yet completed becomes the current one
                if (isCompleted||foundCurrentChallenge) {
                    challenge.setCurrentChallenge(false);
                } else {
                    challenge.setCurrentChallenge(true);
                    foundCurrentChallenge = true;
                    challengeGroup.setCurrentChallengeId(challenge.getId());
                }
                i++;
            }

            // When every challenge is completed, or the list is empty, no current challenge was
            // found and the group counts as passed.
            if (!foundCurrentChallenge) {
                challengeGroup.setAllChallengesPassed(true);
            }

            // Group 1 is always open; any other group opens through its own season purchase or the
            // all-seasons purchase.
            if (challengeGroup.getId() == 1 || isChallengeGroupUnlocked(context, challengeGroup)) {
                challengeGroup.setUnlocked(true);
            } else {
                challengeGroup.setUnlocked(false);
            }
        }
    }

    /**
     * The per-season product ID is the prefix plus the group id, so group 3 gives
     * challenge_season_3, the same value as CHALLENGE_SEASON_3_SKU.
     */
    private static boolean isChallengeGroupUnlocked (Context context, ChallengeGroup challengeGroup) {
        return SharedPrefUtils.hasPurchased(context,Constants.CHALLENGE_SEASON_N_SKU + challengeGroup.getId()) || SharedPrefUtils.hasPurchased(context, Constants.CHALLENGE_ALL_SEASONS_SKU);
    }
}
