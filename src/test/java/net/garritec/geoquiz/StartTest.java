/*
 * Checks the home screen after a fresh start: a player name of Player followed by seven digits or
 * capital letters, 20 energy and a visible sign-in button. A second test stores three games played
 * before the start and expects 10 energy instead.
 */
package net.garritec.geoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import net.garritec.geoquiz.fragment.HomeFragment;
import net.garritec.geoquiz.helper.EnergyHelper;
import net.garritec.geoquiz.helper.SharedPrefUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends GeoQuizTestBase {

    @Test
    public void startShowsHomeWithNewPlayer() {
        startApp();

        assertTrue(shownFragment() instanceof HomeFragment);
        TextView playerName = activity.findViewById(R.id.textPlayerName);
        assertTrue(playerName.getText().toString().matches("Player[0-9A-Z]{7}"));
        assertEquals(20f, EnergyHelper.getEnergy(activity), 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInButton).getVisibility());
    }

    @Test
    public void returningPlayerWithoutEnergyStartsWithTen() {
        // Storing a games-played count before startApp marks the player as returning before the
        // app first reads it.
        SharedPrefUtils.putInt(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(R.string.shared_pref_games_played), 3);
        startApp();

        assertEquals(10f, EnergyHelper.getEnergy(activity), 0f);
    }
}
