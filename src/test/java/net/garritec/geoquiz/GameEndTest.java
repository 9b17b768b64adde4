/*
 * Plays one full five-round game as a signed-in player and checks everything the end of a game
 * leaves behind. It checks the local counters for games played, XP and energy, and the player's
 * record on the game server, fetched through the app's own API. It also checks the scores handed
 * to the leaderboard screens and the achievements the game unlocked. The server record is written
 * from another thread, so the test polls it with waitFor instead of asserting once.
 */
package net.garritec.geoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.garritec.geoquiz.api.GeoQuizAPI;
import net.garritec.geoquiz.fragment.GameResultFragment;
import net.garritec.geoquiz.helper.EnergyHelper;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.helper.LevelHelper;
import net.garritec.geoquiz.helper.SharedPrefUtils;
import net.garritec.geoquiz.model.PlayerInfo;

import org.junit.Test;

public class GameEndTest extends GeoQuizTestBase {

    @Test
    public void finishedGameIsReportedStoredAndRewarded() throws Exception {
        startApp();
        // This answers the sign-in screen the app opened at launch, and the player id given here
        // is the one looked up on the server below.
        signIn("game-end-player", "Ender");
        click(R.id.buttonNewGame);
        click(R.id.startGameButton);
        for (int round = 1; round <= 5; round++) {
            // guess centres the map camera on the round's own location and taps the centre, so
            // each guess lands on the target and scores the full 10000.
            guess(viewModel().getCurrentLatLng());
            nextRound();
        }
        assertTrue(shownFragment() instanceof GameResultFragment);

        // Five perfect rounds: 50000 points, 500 XP, and 1 energy per 10000 points after the 10 paid
        assertEquals(1, SharedPrefUtils.getInt(activity, activity.getString(R.string.shared_pref_games_played)));
        assertEquals(500, LevelHelper.getXP(activity));
        // 20 is the energy expected before the game, 10 is paid to start it, and 50000 / 10000 = 5
        // comes back.
        assertEquals(20 - 10 + 5, EnergyHelper.getEnergy(activity), 0.001f);

        GeoQuizAPI api = GeneralHelper.buildServiceAPI(activity.getString(R.string.global_api_base_url)).create(GeoQuizAPI.class);
        // A failed request or a null body becomes an AssertionError, which ends the test at once
        // instead of being polled again.
        waitFor(() -> {
            try {
                PlayerInfo player = api.getPlayerInfoById(GeneralHelper.getAuth(), "game-end-player").execute().body();
                return player.getGamesPlayed() == 1 && player.getTotalScore() == 50000;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        String bestGame = activity.getString(R.string.leaderboard_best_game);
        activity.showLeaderBoard(bestGame);
        idle();
        // The leaderboard intent carries the submitted score as a long extra keyed by the
        // leaderboard id, and the default of -1 would show that nothing was submitted.
        assertEquals(50000, shadowOf(activity).getNextStartedActivityForResult().intent.getLongExtra(bestGame, -1));
        String totalXp = activity.getString(R.string.leaderboard_total_xp);
        activity.showLeaderBoard(totalXp);
        idle();
        assertEquals(500, shadowOf(activity).getNextStartedActivityForResult().intent.getLongExtra(totalXp, -1));

        activity.showAchievements();
        idle();
        Intent achievements = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(achievements.getBooleanExtra(activity.getString(R.string.achievement_score_10000_points_in_a_single_round), false));
        assertTrue(achievements.getBooleanExtra(activity.getString(R.string.achievement_score_50000_points_in_a_game), false));
        // The incremental achievement keeps its progress under the achievement id plus ":steps",
        // and one finished game gives 1 step.
        assertEquals(1, achievements.getIntExtra(activity.getString(R.string.achievement_beginner_traveler) + ":steps", 0));
    }
}
