/*
 * Checks how challenge seasons are built from the bundled challenges resource and from the
 * progress and purchases kept in shared preferences. seasons parses the raw JSON into
 * ChallengeGroup objects and has ChallengesHelper fill each group from stored state. Each test
 * therefore writes preferences first and then calls seasons again to see the effect. The tests
 * cover which level is current, when a season counts as passed and which seasons are unlocked.
 */
package net.garritec.geoquiz.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.model.Challenge;
import net.garritec.geoquiz.model.ChallengeGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChallengeRulesTest {

    /**
     * Preferences written through this application context are the state that buildChallengeModel
     * picks up.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The seasons as the app reads them, each rebuilt from the stored progress. */
    private List<ChallengeGroup> seasons() {
        // The anonymous TypeToken subclass keeps the generic list type, so Gson builds
        // ChallengeGroup elements.
        List<ChallengeGroup> groups = new Gson().fromJson(
                new InputStreamReader(context.getResources().openRawResource(R.raw.challenges)),
                new TypeToken<ArrayList<ChallengeGroup>>() { }.getType());
        for (ChallengeGroup group : groups) {
            ChallengesHelper.buildChallengeModel(context, group);
        }
        return groups;
    }

    @Test
    public void currentLevelIsTheFirstUncompleted() {
        ChallengeGroup season = seasons().get(0);
        List<Challenge> challenges = season.getChallenges();
        // With no progress stored, the first challenge is current and the season is not passed;
        // levels count from 1, so the third challenge has level 3.
        assertSame(challenges.get(0), season.getCurrentChallenge());
        assertEquals(3, challenges.get(2).getLevel());
        assertFalse(season.isAllChallengesPassed());

        int first = challenges.get(0).getId();
        // Keys join season id 1 and the challenge id with a double underscore. Completing the
        // first challenge moves the current mark to the second.
        SharedPrefUtils.putBoolean(context, "challenge_completed_1__" + first, true);
        SharedPrefUtils.putInt(context, "challenge_score_1__" + first, 31000);
        season = seasons().get(0);
        challenges = season.getChallenges();
        assertTrue(challenges.get(0).isCompleted());
        assertEquals(31000, challenges.get(0).getScore());
        assertFalse(challenges.get(0).isCurrentChallenge());
        assertTrue(challenges.get(1).isCurrentChallenge());
        assertFalse(challenges.get(2).isCurrentChallenge());
        assertSame(challenges.get(1), season.getCurrentChallenge());

        // Once every challenge of season 1 is marked completed, the next build counts the season
        // as passed.
        for (Challenge challenge : challenges) {
            SharedPrefUtils.putBoolean(context, "challenge_completed_1__" + challenge.getId(), true);
        }
        assertTrue(seasons().get(0).isAllChallengesPassed());
    }

    @Test
    public void seasonsUnlockByTheirOwnOrTheAllSeasonsPurchase() {
        List<ChallengeGroup> groups = seasons();
        // The first season, id 1, is unlocked without a purchase; the second is not.
        assertEquals(1, groups.get(0).getId());
        assertTrue(groups.get(0).isUnlocked());
        assertFalse(groups.get(1).isUnlocked());

        // Buying a season by its own id unlocks only that season; the all-seasons SKU then unlocks
        // every season.
        SharedPrefUtils.savePurchase(context, "challenge_season_" + groups.get(1).getId(), true);
        groups = seasons();
        assertTrue(groups.get(1).isUnlocked());
        assertFalse(groups.get(2).isUnlocked());

        SharedPrefUtils.savePurchase(context, Constants.CHALLENGE_ALL_SEASONS_SKU, true);
        for (ChallengeGroup group : seasons()) {
            assertTrue(group.isUnlocked());
        }
    }
}
