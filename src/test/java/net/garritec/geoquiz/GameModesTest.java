package net.garritec.geoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import net.garritec.geoquiz.fragment.ABCGuessFragment;
import net.garritec.geoquiz.fragment.MapillaryFragment;
import net.garritec.geoquiz.model.GameRoundResult;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

public class GameModesTest extends GeoQuizTestBase {

    @Test
    public void mapillaryGameShowsServerPanoramaTimesGuessesAndReports() throws Exception {
        startApp();
        click(R.id.buttonNewGame);
        click(R.id.btnSD);
        click(R.id.btnEurope);
        // While the server can't be reached, the round's panorama is asked for again
        GameServer.start(8765).stop();
        click(R.id.startGameButton);
        MapillaryFragment game = (MapillaryFragment) shownFragment();
        waitFor(() -> activity.getString(R.string.text_error_occurred_on_panorama_load).equals(ShadowToast.getTextOfLatestToast()));
        GameServer.start(8765);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The page is asked to show a panorama of the server; its callback starts the timer
        String first = movedTo(null);
        game.moveSuccessful(first, true);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressbarLocationGenerationContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview).getVisibility());
        TextView timer = activity.findViewById(R.id.headerTimerCounter);
        assertEquals("3:00", timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("2:58", timer.getText().toString());

        // A report the server refuses is shown as an error, and reporting stays offered
        HttpServer errors = serveErrors();
        try {
            reportDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> activity.getString(R.string.global_error_loading_data_check_connection).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            errors.stop(0);
            GameServer.start(8765);
        }

        // Reporting it sends it to the server and moves on to another panorama, once a game
        reportDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.text_report_successful).equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, String>> reports = serverList("panoReports");
        assertEquals(first, reports.get(reports.size() - 1).get("panoId"));
        String second = movedTo(first);
        assertNotEquals(first, second);
        game.moveSuccessful(second, true);
        idle();
        assertEquals(View.GONE, reportDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

        // A tap on the new panorama's place, then the guess, scores it
        guessAt(serverPanorama(second), second, 10000);
    }

    @Test
    public void abcGameAsksPlaceFromDatabaseRevealsFlagAndScoresGuess() throws Exception {
        startApp();
        click(R.id.buttonNewGame);
        click(R.id.btnABC);
        click(R.id.startGameButton);
        assertTrue(shownFragment() instanceof ABCGuessFragment);

        // A big city of the place database, shown by name
        String name = ((TextView) activity.findViewById(R.id.abcPlacesName)).getText().toString();
        JsonObject place = null;
        for (JsonElement row : JsonParser.parseReader(new InputStreamReader(
                activity.getResources().openRawResource(R.raw.places))).getAsJsonArray()) {
            if (name.equals(row.getAsJsonObject().get("placeName").getAsString())) {
                place = row.getAsJsonObject();
            }
        }
        assertEquals(1000000, place.get("rank").getAsInt());

        // The flag of its country after a rewarded ad, at 2000 points
        assertTrue(activity.findViewById(R.id.getHint2Button).isEnabled());
        click(R.id.getHint2Button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ImageView flag = activity.findViewById(R.id.flagImage);
        assertEquals(activity.getResources().getIdentifier("flag_" + place.get("countryCode").getAsString() + "_round_64",
                "drawable", activity.getPackageName()), shadowOf(flag.getDrawable()).getCreatedFromResId());

        GameRoundResult result = guessAt(place, place.get("geonameId").getAsString(), 8000);
        assertEquals(1, result.getHintsUsed());
    }

    @Test
    public void abcGameGoesOnOnceAfterAnAdKeepsItsRoundWhenRecreatedAndStopsWithItsScreen() {
        startApp();
        click(R.id.buttonNewGame);
        click(R.id.btnABC);
        click(R.id.startGameButton);

        // The ad after round 2 is followed by one new round
        for (int round = 1; round <= 2; round++) {
            tapMap(viewModel().getCurrentLatLng());
            click(R.id.makeGuessButton);
            nextRound();
        }
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertEquals(3, ShadowLog.getLogsForTag("Game-" + ABCGuessFragment.class).stream()
                .filter(log -> log.msg.equals("startNewRound()")).count());

        // A recreated screen, as on rotation, goes on with round 3's place and the score
        String place = text(R.id.abcPlacesName);
        recreate();
        assertEquals(place, text(R.id.abcPlacesName));
        assertEquals("3 / 5", text(R.id.headerRoundCounter));
        assertEquals("" + viewModel().getTotalScore(), text(R.id.headerScoreCounter));

        // Recreated after round 3 was answered, it goes on to round 4
        tapMap(viewModel().getCurrentLatLng());
        click(R.id.makeGuessButton);
        recreate();
        assertEquals("4 / 5", text(R.id.headerRoundCounter));
        assertNotEquals(place, text(R.id.abcPlacesName));

        // Once the screen is gone, the round's time runs out no more
        GeoQuizViewModel model = viewModel();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertEquals(3, model.getGameRoundResults().size());
    }

    /** Taps the map at the place of the round, guesses, and checks the result the round shows. */
    private GameRoundResult guessAt(JsonObject place, String id, int bestScore) {
        tapMap(new LatLng(place.get("lat").getAsDouble(), place.get("lng").getAsDouble()));
        click(R.id.makeGuessButton);
        GameRoundResult result = viewModel().getGameRoundResults().get(1);
        assertEquals(id, result.getOrgPanoId());
        assertTrue(result.getDistance() < 100);
        assertTrue(result.getScore() > bestScore - 3000 && result.getScore() <= bestScore);
        assertTrue(((TextView) activity.findViewById(R.id.resultScore)).getText().toString().contains("" + result.getScore()));
        return result;
    }

    /** The image id of the page's next moveToKey call that differs from before. */
    private String movedTo(String before) {
        WebView webView = activity.findViewById(R.id.webview);
        String[] id = new String[1];
        waitFor(() -> {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            id[0] = script == null ? null : script.replaceAll("moveToKey\\((\\w+), true\\);", "$1");
            return id[0] != null && !id[0].equals(before);
        });
        return id[0];
    }

    /** The dialog of the game menu's item that reports a panorama. */
    static AlertDialog reportDialog(Activity activity) {
        activity.findViewById(R.id.gameMenuButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_report_panorama));
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static JsonObject serverPanorama(String imageId) throws Exception {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                GameServer.class.getResourceAsStream("/gameserver/gameserver-data.json"))).getAsJsonObject();
        for (Map.Entry<String, JsonElement> area : data.getAsJsonObject("panoramas").entrySet()) {
            for (JsonElement panorama : area.getValue().getAsJsonArray()) {
                if (imageId.equals(panorama.getAsJsonObject().get("image_id").getAsString())) {
                    return panorama.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no panorama " + imageId);
    }

    @SuppressWarnings("unchecked")
    static <T> T serverList(String name) throws Exception {
        Field field = GameServer.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(GameServer.start(8765));
    }
}
