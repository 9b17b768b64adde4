/*
 * Checks the per-round score of the Street View and ABC guess fragments against fixed values for
 * chosen distances, difficulties and hint counts. Each test attaches a fresh fragment capped at
 * CREATED. It then changes difficulty and hints on the activity's view model, which is the state
 * calculateScore reads.
 */
package net.garritec.geoquiz.fragment;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;

import net.garritec.geoquiz.GeoQuizTestBase;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import org.junit.Test;

import java.lang.reflect.Method;

/**
 * Score per round: 10000 - (5000 - 1000 * difficulty) * ln((d + c) / 300), c = 299.9 in the
 * Street View and Mapillary games and 299.5 in ABC, less 2000 per hint, clamped to [0, 10000].
 */
public class ScoreRulesTest extends GeoQuizTestBase {

    private GeoQuizViewModel viewModel;

    /**
     * Adds the fragment without a container under the tag rules and stops its lifecycle at
     * CREATED. The view model is fetched from the activity scope, so the test changes the same
     * instance the fragment reads.
     */
    private <T extends Fragment> T created(T fragment) {
        startApp();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "rules")
                .setMaxLifecycle(fragment, Lifecycle.State.CREATED).commitNow();
        viewModel = ViewModelProviders.of(activity).get(GeoQuizViewModel.class);
        return fragment;
    }

    @Test
    public void streetViewScoreFallsWithDistanceAndHintsAndIsClamped() {
        StreetViewFragment fragment = created(new StreetViewFragment());

        viewModel.getGameSettings().setDifficulty(0);
        // At 300.1 km, (300.1 + 299.9) / 300 = 2, so difficulty 0 gives 10000 - 5000 × ln 2 =
        // 6534. Difficulty 2 lowers the factor to 3000, giving 7920, and -2.5 raises it to 7500,
        // giving 4801.
        assertEquals(6534, fragment.calculateScore(300.1));
        assertEquals(10000, fragment.calculateScore(0));
        assertEquals(0, fragment.calculateScore(10000));
        viewModel.getGameSettings().setDifficulty(2);
        assertEquals(7920, fragment.calculateScore(300.1));
        viewModel.getGameSettings().setDifficulty(-2.5);
        assertEquals(4801, fragment.calculateScore(300.1));

        viewModel.getGameSettings().setDifficulty(0);
        viewModel.setHintsUsed(3);
        // Three hints give 6534 - 6000 = 534; four go below zero and clamp to 0.
        assertEquals(534, fragment.calculateScore(300.1));
        viewModel.setHintsUsed(4);
        assertEquals(0, fragment.calculateScore(300.1));
        // A flag hint alone leaves 6534 unchanged, so the Street View score counts only area
        // hints.
        viewModel.setFlagHintUsed(true);
        viewModel.setHintsUsed(0);
        assertEquals(6534, fragment.calculateScore(300.1));
    }

    @Test
    public void abcScoreCountsAreaAndFlagHints() throws Exception {
        ABCGuessFragment fragment = created(new ABCGuessFragment());
        // calculateScore is private in ABCGuessFragment, so it is called by reflection, and the
        // boxed Integer result is compared.
        Method calculateScore = ABCGuessFragment.class.getDeclaredMethod("calculateScore", double.class);
        calculateScore.setAccessible(true);

        viewModel.getGameSettings().setDifficulty(0);
        // With c = 299.5, 300.1 km gives ln(599.6 / 300) ≈ 0.6925 and so 6537. At 300.5 km the
        // ratio is exactly 2 again, so difficulty 2 gives 7920.
        assertEquals(6537, calculateScore.invoke(fragment, 300.1));
        assertEquals(10000, calculateScore.invoke(fragment, 0.0));
        viewModel.getGameSettings().setDifficulty(2);
        assertEquals(7920, calculateScore.invoke(fragment, 300.5));

        viewModel.setFlagHintUsed(true);
        // Here the flag hint costs 2000 like an area hint: 7920 - 2000 = 5920, one more hint gives
        // 3920, and three hints plus the flag fall below zero and clamp to 0.
        assertEquals(5920, calculateScore.invoke(fragment, 300.5));
        viewModel.setHintsUsed(1);
        assertEquals(3920, calculateScore.invoke(fragment, 300.5));
        viewModel.setHintsUsed(3);
        assertEquals(0, calculateScore.invoke(fragment, 300.5));
    }
}
