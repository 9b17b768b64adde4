/*
 * Turns a finished round or game held in the view model into Google Play Games achievement calls.
 * finishRound checks the score of the round just played, and the game's running total, against
 * fixed thresholds and unlocks each achievement that is reached. finishGame advances the
 * incremental games-played counters and, for a multiplayer game won on total score, the win
 * counters. handleChallengeSeasonAchievements unlocks the achievement for the current challenge
 * season. Achievement IDs are string resources, so every call needs a Context. The class keeps no
 * state of its own and reads round index and scores from the view model as they stand when called.
 */
package net.garritec.geoquiz.helper;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.games.AchievementsClient;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.model.GameRoundResult;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

public class AchievementManager {
    public static void finishRound(Context context,
                                   AchievementsClient achievementsClient,
                                   GeoQuizViewModel viewModel) {

        // getGameRound() is treated as 1-based, so round 1 reads index 0 of the results list; the
        // result for the current round must already be in that list when this runs.
        GameRoundResult result = viewModel.getGameRoundResults().get(viewModel.getGameRound()-1);

        // The checks are separate ifs, not else-if, so one high score unlocks every lower tier as
        // well: a round of 9600 unlocks the 5000, 7500, 9000 and 9500 achievements.
        if (result.getScore() >= 5000) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_5000_points_in_a_single_round));
        }

        if (result.getScore() >= 7500) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_7500_points_in_a_single_round));
        }

        if (result.getScore() >= 9000) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_9000_points_in_a_single_round));
        }

        if (result.getScore() >= 9500) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_9500_points_in_a_single_round));
        }

        if (result.getScore() >= 9750) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_9750_points_in_a_single_round));
        }

        if (result.getScore() >= 10000) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_10000_points_in_a_single_round));
        }

        // Game-total tiers work the same way on getTotalScore(): a total of 32000 unlocks the
        // 10000 through 30000 achievements and leaves 35000 and above for later.
        if (viewModel.getTotalScore() >= 10000) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_10000_points_in_a_game));
        }

        if (viewModel.getTotalScore() >= 15000) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_15000_points_in_a_game));
        }

        if (viewModel.getTotalScore() >= 20000) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_20000_points_in_a_game));
        }

        if (viewModel.getTotalScore() >= 25000) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_25000_points_in_a_game));
        }

        if (viewModel.getTotalScore() >= 30000) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_30000_points_in_a_game));
        }

        if (viewModel.getTotalScore() >= 35000) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_35000_points_in_a_game));
        }

        if (viewModel.getTotalScore() >= 40000) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_40000_points_in_a_game));
        }

        if (viewModel.getTotalScore() >= 45000) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_45000_points_in_a_game));
        }

        if (viewModel.getTotalScore() >= 50000) {
            achievementsClient.unlock(context.getString(R.string.achievement_score_50000_points_in_a_game));
        }
    }

    /**
     * Each finished game adds one step to all six travel counters at the same time, so they
     * advance together.
     */
    public static void finishGame(Context context,
                                  AchievementsClient achievementsClient,
                                  GeoQuizViewModel viewModel) {

        achievementsClient.increment(context.getString(R.string.achievement_beginner_traveler), 1);
        achievementsClient.increment(context.getString(R.string.achievement_occasional_traveler), 1);
        achievementsClient.increment(context.getString(R.string.achievement_tourist), 1);
        achievementsClient.increment(context.getString(R.string.achievement_backpacker), 1);
        achievementsClient.increment(context.getString(R.string.achievement_world_traveler), 1);
        achievementsClient.increment(context.getString(R.string.achievement_ultimate_globetrotter), 1);

        // Only a strict win counts: when both totals are equal, the > test fails and no win
        // achievement moves. A win unlocks the single-win achievement and adds one step to each of
        // the 10 to 1000 win counters.
        if (viewModel.isMultiplayer() && viewModel.getTotalScore() > viewModel.getOpponentTotalScore()) {
            achievementsClient.unlock(context.getString(R.string.achievement_win_a_multiplayer_match));
            achievementsClient.increment(context.getString(R.string.achievement_win_10_multiplayer_matches), 1);
            achievementsClient.increment(context.getString(R.string.achievement_win_50_multiplayer_matches), 1);
            achievementsClient.increment(context.getString(R.string.achievement_win_100_multiplayer_matches), 1);
            achievementsClient.increment(context.getString(R.string.achievement_win_500_multiplayer_matches), 1);
            achievementsClient.increment(context.getString(R.string.achievement_win_1000_multiplayer_matches), 1);
        }
    }

    /**
     * The resource name is built at run time from the current challenge group's id, so group 3
     * looks up achievement_finish_challenge_season_3; each season needs a string resource with
     * exactly that name.
     */
    public static void handleChallengeSeasonAchievements(Context context,
                                                         AchievementsClient achievementsClient,
                                                         GeoQuizViewModel viewModel) {
        int achievementResId = context.getResources().getIdentifier("achievement_finish_challenge_season_"+viewModel.getGameSettings().getCurrentChallengeGroup().getId(), "string", context.getPackageName());
        Log.i("StreetView", "Unlock achievement "+context.getString(achievementResId));
        achievementsClient.unlock(context.getString(achievementResId));
    }
}
