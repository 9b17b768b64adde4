package net.garritec.geoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import net.garritec.geoquiz.fragment.GameResultFragment;
import net.garritec.geoquiz.fragment.StreetViewFragment;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import org.junit.Test;

public class StreetViewGameTest extends GeoQuizTestBase {

    @Test
    public void streetViewGameOfFiveRoundsScoresEachGuessAndShowsTheTotal() {
        startApp();
        click(R.id.buttonNewGame);
        click(R.id.startGameButton);
        assertTrue(shownFragment() instanceof StreetViewFragment);
        GeoQuizViewModel viewModel = viewModel();
        double difficulty = viewModel.getGameSettings().getDifficulty();

        int total = 0;
        for (int round = 1; round <= 5; round++) {
            LatLng actual = viewModel.getCurrentLatLng();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.streetViewPanoramaView).getVisibility());
            LatLng guess = new LatLng(actual.latitude + round * 0.5, actual.longitude);
            guess(guess);

            double distance = GeneralHelper.calcDistance(guess, actual);
            int expected = (int) Math.max(0, Math.min(10000,
                    10000 - (5000 - difficulty * 1000) * Math.log((distance + 299.9) / 300)));
            assertEquals(expected, viewModel.getGameRoundResults().get(round).getScore());
            total += expected;
            nextRound();
        }

        assertTrue(shownFragment() instanceof GameResultFragment);
        assertEquals(total + " of 50000 points",
                ((TextView) activity.findViewById(R.id.textTotalScore)).getText().toString());
    }
}
