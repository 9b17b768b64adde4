/*
 * Drives the multiplayer screen against the game server on port 8765. It covers the stats with
 * blurred figures and a one-time unlock, the Elo ranking dialog, random ABC and SD matches played
 * on the opponent's predefined places, and what happens when the countdown is left or the server
 * answers with errors. Matches begin after a countdown, which the tests skip by advancing the main
 * looper's clock. Server answers arrive on other threads, so checks on them go through waitFor.
 * The server's own lists are read through GameModesTest.serverList.
 */
package net.garritec.geoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import net.garritec.geoquiz.fragment.ABCGuessFragment;
import net.garritec.geoquiz.fragment.GameResultFragment;
import net.garritec.geoquiz.fragment.HomeFragment;
import net.garritec.geoquiz.fragment.MapillaryFragment;
import net.garritec.geoquiz.fragment.MultiplayerFragment;
import net.garritec.geoquiz.helper.EloHelper;
import net.garritec.geoquiz.model.GameSettings;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

public class MultiplayerTest extends GeoQuizTestBase {

    @Test
    public void randomMatchIsPlayedAgainstOpponentAndEloReported() throws Exception {
        startApp();
        // Stats are blurred from the first game on
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("view_full_profile_game_limit", 0));
        click(R.id.buttonMultiplayer);
        waitFor(() -> activity.findViewById(R.id.playerInfoTable).getVisibility() == View.VISIBLE);
        assertEquals("0", text(R.id.gamesPlayed));
        // A new player starts at 1500, followed by the rank in parentheses.
        assertTrue(text(R.id.multiplayerRating).startsWith("1500 (#"));

        // The stats are shown unblurred once after a rewarded ad
        TextView wonDrawLost = activity.findViewById(R.id.textWonDrawLost);
        // The blur is a mask filter on the text's paint, so a null filter means the figures are
        // readable.
        assertNotNull(wonDrawLost.getPaint().getMaskFilter());
        click(R.id.unlockProfileOnceContainer);
        assertNull(wonDrawLost.getPaint().getMaskFilter());
        assertEquals(View.GONE, activity.findViewById(R.id.unlockProfileOnceContainer).getVisibility());

        // The ranking lists the best players by Elo
        click(R.id.buttonShowRanking);
        Dialog ranking = ShadowDialog.getLatestDialog();
        waitFor(() -> ranking.findViewById(R.id.rankingTable).getVisibility() == View.VISIBLE);
        // Starting at Integer.MAX_VALUE lets the first row pass; each later row must not exceed
        // the one before, so the five rows are in non-increasing Elo order.
        int elo = Integer.MAX_VALUE;
        for (int row : new int[]{R.id.rankingRow0, R.id.rankingRow1, R.id.rankingRow2, R.id.rankingRow3, R.id.rankingRow4}) {
            int rowElo = Integer.parseInt(((TextView) ranking.findViewById(row).findViewById(R.id.textPlayerElo)).getText().toString());
            assertTrue(rowElo <= elo);
            elo = rowElo;
        }
        ranking.findViewById(R.id.closeImg).performClick();

        // A random ABC match starts after the 7 s countdown
        String opponent = startMatch(R.id.btnABC);
        assertTrue(shownFragment() instanceof MultiplayerFragment);
        // The header ends with the time left, 0:06 or 0:07, depending on whether the 7-second
        // countdown has already ticked; idling 8 seconds runs it out.
        assertTrue(text(R.id.startingMatchHeader).matches(".*\\(0:0[67]\\)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(shownFragment() instanceof ABCGuessFragment);

        // Five rounds on the opponent's places, each shown with the opponent's guess
        GeoQuizViewModel model = viewModel();
        GameSettings settings = model.getGameSettings();
        // The ABC quality button leads to quality 2 in the match settings.
        assertEquals(2, settings.getQuality());
        for (int round = 0; round < 5; round++) {
            // Each round's place comes from the match settings in order, and the result line names
            // the opponent with their score for that same round.
            tapMap((LatLng) settings.getPredefinedLatLng().get(round));
            click(R.id.makeGuessButton);
            assertTrue(text(R.id.resultOpponent).startsWith(opponent + " scored " + settings.getOpponentScore().get(round)));
            click(R.id.nextRoundButton);
        }
        assertTrue(shownFragment() instanceof GameResultFragment);
        assertEquals(opponent + ": " + model.getOpponentTotalScore() + " points", text(R.id.textOpponentScore));

        // The server keeps the reported Elo, and the stats show it
        int newElo = EloHelper.calculate2PlayersRating(1500, settings.getOpponentElo(), model.getTotalScore(), model.getOpponentTotalScore());
        List<JsonObject> games = GameModesTest.serverList("games");
        // games is the server's live list, so polling until its last entry carries this player's
        // id waits for the report to arrive.
        waitFor(() -> model.getPlayerId().equals(games.get(games.size() - 1).get("playerID").getAsString()));
        click(R.id.returnHomeButton);
        click(R.id.buttonMultiplayer);
        waitFor(() -> text(R.id.gamesPlayed).equals("1"));
        assertTrue(text(R.id.multiplayerRating).startsWith(newElo + " (#"));
        // The unlock lasted only once, so the reopened stats are blurred again.
        assertNotNull(((TextView) activity.findViewById(R.id.textWonDrawLost)).getPaint().getMaskFilter());
    }

    @Test
    public void sdMatchShowsOpponentsPanoramasWithoutReport() throws Exception {
        startApp();
        click(R.id.buttonMultiplayer);
        waitFor(() -> activity.findViewById(R.id.startGameButton).isEnabled());
        String opponent = startMatch(R.id.btnSD);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        MapillaryFragment game = (MapillaryFragment) shownFragment();
        GameSettings settings = viewModel().getGameSettings();

        // The page is moved to the opponent's first panorama a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String first = (String) settings.getPredefinedLocations().get(0);
        assertEquals("moveToKey(" + first + ", true);", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript());
        game.moveSuccessful(first, true);
        idle();
        // Reporting is hidden in a match; the second reportDialog call opens the dialog again only
        // to dismiss it, so no dialog stays showing while the map is tapped.
        assertEquals(View.GONE, GameModesTest.reportDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        GameModesTest.reportDialog(activity).dismiss();

        tapMap((LatLng) settings.getPredefinedLatLng().get(0));
        click(R.id.makeGuessButton);
        assertTrue(text(R.id.resultOpponent).startsWith(opponent + " scored " + settings.getOpponentScore().get(0)));
    }

    @Test
    public void leftCountdownAndServerErrorsStartNoMatch() throws Exception {
        // errors stays null until serveErrors runs; the finally block stops it only if it started,
        // then stops the game server on the port as well.
        HttpServer errors = null;
        try {
            startApp();
            click(R.id.buttonMultiplayer);
            waitFor(() -> activity.findViewById(R.id.startGameButton).isEnabled());

            // Leaving the screen during the countdown starts no game
            startMatch(R.id.btnABC);
            activity.onBackPressed();
            // Advancing past the whole countdown after leaving shows that no match started in the
            // background.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            assertTrue(shownFragment() instanceof HomeFragment);

            // The ranking of a server with one player fills one row
            GameModesTest.<List<JsonObject>>serverList("games").clear();
            click(R.id.buttonMultiplayer);
            waitFor(() -> activity.findViewById(R.id.startGameButton).isEnabled());
            click(R.id.buttonShowRanking);
            Dialog ranking = ShadowDialog.getLatestDialog();
            waitFor(() -> ranking.findViewById(R.id.rankingTable).getVisibility() == View.VISIBLE);
            assertEquals("1500", ((TextView) ranking.findViewById(R.id.rankingRow0).findViewById(R.id.textPlayerElo)).getText().toString());
            ranking.findViewById(R.id.closeImg).performClick();

            // Error answers for the ranking, a match and the stats are shown as errors
            errors = serveErrors();
            String error = activity.getString(R.string.global_error_loading_data_check_connection);
            click(R.id.buttonShowRanking);
            waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            ranking.findViewById(R.id.closeImg).performClick();
            click(R.id.btnABC);
            click(R.id.startGameButton);
            // A failed match request shows the HTTP reason phrase itself, not the generic
            // connection message, and the screen stays on multiplayer.
            waitFor(() -> "Internal Server Error".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(shownFragment() instanceof MultiplayerFragment);
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Clearing the toasts means only a toast from the stats request below can satisfy the
            // wait.
            ShadowToast.reset();
            click(R.id.buttonMultiplayer);
            waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            // With the stats failed, the start button stays disabled, so no match can be asked
            // for.
            assertFalse(activity.findViewById(R.id.startGameButton).isEnabled());
        } finally {
            if (errors != null) {
                errors.stop(0);
            }
            GameServer.start(8765).stop();
        }
    }

    /** Asks for a random match of a quality; answers the opponent's name. */
    private String startMatch(int qualityButton) {
        click(qualityButton);
        click(R.id.startGameButton);
        // The opponent's name appears only once the server has answered the match request, so a
        // non-empty name marks the match as found.
        waitFor(() -> text(R.id.startingOpponentPlayerName).length() > 0);
        return text(R.id.startingOpponentPlayerName);
    }
}
