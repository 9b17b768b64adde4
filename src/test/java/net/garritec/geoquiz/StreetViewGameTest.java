/*
 * Plays Street View games through the UI and checks scoring, ads, the area hint, screen recreation
 * and the daily limit. Guesses are placed and rounds advanced through base-class helpers. Scores
 * are compared with expectedScore, which repeats the score rule that ScoreRulesTest pins down.
 * Interstitials are counted by log lines tagged InterstitialAd, and remote config or shared
 * preferences are set before the flow to steer when ads and the limit screen appear.
 */
package net.garritec.geoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import net.garritec.geoquiz.fragment.GameResultFragment;
import net.garritec.geoquiz.fragment.HomeFragment;
import net.garritec.geoquiz.fragment.StreetViewFragment;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.helper.SharedPrefUtils;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class StreetViewGameTest extends GeoQuizTestBase {

    @Test
    public void streetViewGameOfFiveRoundsScoresEachGuessAndShowsTheTotal() throws Exception {
        startApp();
        // Set before the game starts, so the value is in force when the fifth guess is scored.
        setRemoteConfig("admob_game_1_after_round_5_type_streetview", "interstitial");
        click(R.id.buttonNewGame);
        click(R.id.startGameButton);
        assertTrue(shownFragment() instanceof StreetViewFragment);
        GeoQuizViewModel viewModel = viewModel();
        double difficulty = viewModel.getGameSettings().getDifficulty();

        int total = 0;
        for (int round = 1; round <= 5; round++) {
            LatLng actual = viewModel.getCurrentLatLng();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.streetViewPanoramaView).getVisibility());
            // Each guess moves north by round × 0.5 degrees of latitude, about 55 km per step, so
            // each round is scored at a different distance.
            LatLng guess = new LatLng(actual.latitude + round * 0.5, actual.longitude);
            guess(guess);

            // This game uses no hints, so the hint term is 0.
            int expected = expectedScore(GeneralHelper.calcDistance(guess, actual), difficulty, 0);
            // Round results are keyed by round number, starting at 1.
            assertEquals(expected, viewModel.getGameRoundResults().get(round).getScore());
            total += expected;
            nextRound();
        }

        // Ads came after rounds 2 and 4, and, as remote config asks, after the fifth guess
        assertEquals(3, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertTrue(shownFragment() instanceof GameResultFragment);
        // Five rounds of at most 10000 points give the 50000 maximum.
        assertEquals(total + " of 50000 points",
                ((TextView) activity.findViewById(R.id.textTotalScore)).getText().toString());
    }

    @Test
    public void areaHintAfterRewardedAdShowsTheAreaAndCostsPoints() {
        startApp();
        click(R.id.buttonNewGame);
        click(R.id.startGameButton);
        LatLng actual = viewModel().getCurrentLatLng();

        click(R.id.getHintButton);
        confirmDialog();
        assertEquals(1, viewModel().getHintsUsed());
        // The map turns to the hint area, whose centre lies within 2500 km of the location
        MapView mapView = activity.findViewById(R.id.mapView);
        // Turns the map view's centre pixel back into coordinates to find where the camera was
        // moved.
        LatLng hintCentre = googleMap().getProjection().fromScreenLocation(new Point(mapView.getWidth() / 2, mapView.getHeight() / 2));
        assertTrue(GeneralHelper.calcDistance(hintCentre, actual) <= 2500);

        guess(actual);
        // An exact guess gives ln(299.9 / 300), which is slightly below 0; with difficulty 0 the
        // base truncates to 10001 and one hint leaves 8001.
        assertEquals(expectedScore(0, viewModel().getGameSettings().getDifficulty(), 1),
                viewModel().getGameRoundResults().get(1).getScore());
    }

    /** 10000 points less a loss that grows with the log of the distance, 2000 less per hint, within 0 and 10000. */
    private static int expectedScore(double distanceKm, double difficulty, int hints) {
        // Worked example: at difficulty 0 and 300.1 km, ln(600 / 300) = ln 2 ≈ 0.693, and 10000 -
        // 5000 × 0.693 truncates to 6534. The hint deduction comes before the clamp.
        int score = (int) (10000 - (5000 - difficulty * 1000) * Math.log((distanceKm + 299.9) / 300)) - 2000 * hints;
        return Math.max(0, Math.min(10000, score));
    }

    @Test
    public void interstitialComesBetweenRoundsWhereRemoteConfigAsksForOne() {
        startApp();
        click(R.id.buttonNewGame);
        click(R.id.startGameButton);
        TextView roundCounter = activity.findViewById(R.id.headerRoundCounter);

        // The app's defaults ask for no ad after round 1 of the first game, but for one after round 2
        guess(viewModel().getCurrentLatLng());
        click(R.id.nextRoundButton);
        assertEquals("2 / 5", roundCounter.getText().toString());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());

        guess(viewModel().getCurrentLatLng());
        click(R.id.nextRoundButton);
        // After round 2 a notice dialog comes first, and only confirming it logs the interstitial
        // and moves to round 3.
        TextView noticeTitle = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.text_help_admob_dialog_title), noticeTitle.getText().toString());
        confirmDialog();
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertEquals("3 / 5", roundCounter.getText().toString());
    }

    @Test
    public void recreatedScreenGoesOnWithItsRoundAndCountdown() {
        startApp();
        click(R.id.buttonNewGame);
        click(R.id.startGameButton);
        guess(viewModel().getCurrentLatLng());
        nextRound();
        // Keeps the second round's panorama id to check that recreation does not replace it.
        String panorama = viewModel().getOrgPanoId();

        recreate();
        assertEquals(panorama, viewModel().getOrgPanoId());
        assertEquals("2 / 5", ((TextView) activity.findViewById(R.id.headerRoundCounter)).getText().toString());
        // The first guess was exact, so it scored the clamped maximum of 10000.
        assertEquals("10000", ((TextView) activity.findViewById(R.id.headerScoreCounter)).getText().toString());
        TextView timer = activity.findViewById(R.id.headerTimerCounter);
        String time = timer.getText().toString();
        // Advancing the main looper by two seconds must change the timer text, so the countdown
        // runs on after recreation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(time, timer.getText().toString());
    }

    @Test
    public void usedUpDailyLimitShowsTheLimitScreen() {
        startApp();
        // The creation time is set one hour back. The asserted 22h 59m is 23 hours less the
        // moments the test takes, cut to whole minutes. An amount of 10 makes the start button
        // lead to the limit screen.
        SharedPrefUtils.putLong(activity, "streetview_instance_creation_date", System.currentTimeMillis() - 3600000);
        SharedPrefUtils.putLong(activity, "streetview_instance_creation_amount", 10);
        click(R.id.buttonNewGame);
        click(R.id.startGameButton);

        assertEquals("GameLimit", shownFragment().getView().getTag());
        assertTrue(((TextView) activity.findViewById(R.id.gameLimitText)).getText().toString().contains("22h 59m"));
        click(R.id.returnHomeButton);
        assertTrue(shownFragment() instanceof HomeFragment);
    }
}
