/*
 * Drives the app end to end under Robolectric. It opens the challenges screen and checks that the
 * second season is locked and offers an unlock dialog. It then plays all five rounds of the first
 * season's first level, guessing each time at the view model's current position. Finally it checks
 * that returning to the challenges screen shows the level as passed and moves the current level to
 * 2. The helpers find a season's fragment by its tag and gather all text under a view.
 */
package net.garritec.geoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.garritec.geoquiz.fragment.ChallengesFragment;
import net.garritec.geoquiz.fragment.GameResultFragment;
import net.garritec.geoquiz.fragment.StreetViewFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChallengesTest extends GeoQuizTestBase {

    private static final String SEASON_1 = "Season 1: Europe";
    private static final String SEASON_2 = "Season 2: The Americas";

    @Test
    public void seasonOneIsPlayedAndItsProgressSavedWhileSeasonTwoIsLocked() {
        startApp();
        click(R.id.buttonChallenges);
        assertTrue(shownFragment() instanceof ChallengesFragment);
        assertEquals(4, shownFragment().getChildFragmentManager().getFragments().size());

        season(SEASON_2).findViewById(R.id.challengeUnlockButton).performClick();
        idle();
        Dialog unlockDialog = ShadowDialog.getLatestDialog();
        assertTrue(unlockDialog.isShowing());
        assertTrue(((TextView) unlockDialog.findViewById(R.id.textUnlockCurrent)).getText().toString().contains("2"));
        unlockDialog.dismiss();
        // Dismissing the dialog leaves the season locked, so its start button stays hidden.
        assertEquals(View.GONE, season(SEASON_2).findViewById(R.id.startChallengeButton).getVisibility());

        season(SEASON_1).findViewById(R.id.startChallengeButton).performClick();
        idle();
        assertTrue(shownFragment() instanceof StreetViewFragment);
        // The first location of the first level is the Eiffel Tower, found by its pano id
        assertEquals("pano_48.858370_2.294481", viewModel().getOrgPanoId());
        // Each guess is placed at the position the view model holds as current; the check further
        // down expects 50000 points for the five rounds.
        for (int round = 1; round <= 5; round++) {
            guess(viewModel().getCurrentLatLng());
            nextRound();
        }
        assertTrue(shownFragment() instanceof GameResultFragment);

        click(R.id.returnHomeButton);
        click(R.id.buttonChallenges);
        String levels = allText(season(SEASON_1).findViewById(R.id.sequenceLayout));
        // The collected text is the assertion message, so a failure prints what the level list
        // actually showed.
        assertTrue(levels, levels.contains("\u2713 50000 points"));
        // Passing the first level moves the season's current challenge on to level 2.
        assertEquals(2, viewModel().getGameSettings().getCurrentChallengeGroup().getCurrentChallenge().getLevel());
    }

    private View season(String name) {
        // Season fragments are tagged with the season name, so the SEASON constants must match
        // those names exactly.
        Fragment season = shownFragment().getChildFragmentManager().findFragmentByTag(name);
        return season.getView();
    }

    /**
     * Walks the view tree depth first and adds one line for each TextView in child order; leaf
     * views that are not TextViews add nothing.
     */
    private static String allText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
