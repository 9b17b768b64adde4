/*
 * Drives the new-game setup screen through the activity and checks what it shows and stores: the
 * playing-area help dialog, the difficulty text, which continent and HD choices are open to whom,
 * and the GameSettings and energy left once a game starts. Each test calls startApp and reaches
 * the setup screen through the home buttons. The private helpers read the checked button of a
 * toggle group or the list of the latest dialog. Pro status is granted through ShopTest.pay, so
 * the continent and energy checks rest on that purchase path.
 */
package net.garritec.geoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;

import net.garritec.geoquiz.fragment.NewGameFragment;
import net.garritec.geoquiz.helper.EnergyHelper;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.model.GameSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NewGameTest extends GeoQuizTestBase {

    @Test
    public void setupGivesSettingsAndContinentOnlyForPro() throws Exception {
        startApp();
        click(R.id.buttonNewGame);
        assertTrue(shownFragment() instanceof NewGameFragment);

        TextView header = activity.findViewById(R.id.textPlayingAreaHeader);
        // A press one pixel in from the header's left edge opens no dialog, while a press one
        // pixel in from its right edge opens the playing-area help, so only the right end of the
        // header reacts.
        header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(ShadowDialog.getLatestDialog());
        header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, header.getRight() - 1, 1, 0));
        assertEquals(activity.getString(R.string.text_help_playing_area_title),
                ((TextView) latestDialog().findViewById(R.id.alertTitle)).getText().toString());
        latestDialog().dismiss();

        click(R.id.btnPlayingAreaTowns);
        ((Slider) activity.findViewById(R.id.slider)).setValue(450);
        // HD, World, Towns, no time bonus, names shown: 1.75 * 2 - 2.5 = 1.0
        assertEquals(GeneralHelper.getFormattedDifficulty(activity, 1.0),
                ((TextView) activity.findViewById(R.id.textDifficulty)).getText().toString());

        // Before Pro, picking the second continent row leaves the filter on World, and that row is
        // disabled in the dialog's list.
        pickContinent(1);
        assertFalse(latestDialogList().getAdapter().getView(1, null, latestDialogList()).isEnabled());
        assertEquals(R.id.btnWorld, checkedFilter());

        // After a one-week Pro purchase the same pick checks the Custom filter instead.
        ShopTest.pay(activity, "pro_upgrade_1_week");
        assertTrue(EnergyHelper.isProVersion(activity));
        pickContinent(1);
        assertEquals(R.id.btnCustom, checkedFilter());

        click(R.id.startGameButton);
        // Quality 0 is what an HD game stores, as the last test also asserts after choosing HD;
        // the slider's 450 comes back as the time limit.
        GameSettings settings = viewModel().getGameSettings();
        assertEquals(0, settings.getQuality());
        assertEquals(3, settings.getLocationType());
        assertEquals(10, settings.getLocationFilter());
        assertEquals(450, settings.getTimeLimit());
        // the continent restricts like Europe: 1.75 - 2.5
        assertEquals(-0.75, settings.getDifficulty(), 0.001);
        // Pro plays HD without spending energy
        assertEquals(20f, EnergyHelper.getEnergy(activity), 0f);
    }

    @Test
    public void abcForcesBigCitiesWithoutNamesAndSdHasNoContinent() {
        startApp();
        click(R.id.buttonNewGame);

        click(R.id.btnABC);
        assertEquals(R.id.btnPlayingAreaBigCities,
                ((MaterialButtonToggleGroup) activity.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId());
        // Choosing ABC checks Big Cities, disables Country Side, and turns the names switch off
        // and locks it.
        assertFalse(activity.findViewById(R.id.btnPlayingAreaCountrySide).isEnabled());
        Switch names = activity.findViewById(R.id.settingsShowLocationNamesSwitch);
        assertFalse(names.isChecked() || names.isEnabled());
        // Big Cities on World, names off, ABC: 1 * 2 + 0.75 + 0.75 - 2.5 = 1.0
        assertEquals(GeneralHelper.getFormattedDifficulty(activity, 1.0),
                ((TextView) activity.findViewById(R.id.textDifficulty)).getText().toString());

        // Switching to SD gives the names switch back and disables the Custom continent filter.
        click(R.id.btnSD);
        assertTrue(names.isChecked() && names.isEnabled());
        assertFalse(activity.findViewById(R.id.btnCustom).isEnabled());
    }

    @Test
    public void belowTenEnergyHdIsLockedUntilAnAdUnlocksIt() {
        startApp();
        // the multiplayer screen is left with HD chosen, and kept
        click(R.id.buttonMultiplayer);
        // The check polls until the start button is enabled before the screen is left with back.
        waitFor(() -> activity.findViewById(R.id.startGameButton).isEnabled());
        activity.onBackPressed();
        idle();

        // Starting energy is 20, as StartTest asserts, so this leaves 20 - 15 = 5.
        EnergyHelper.increaseEnergy(activity, -15);
        // The same checks run on both setup screens, in this order, so the HD choice kept from the
        // multiplayer screen is tested against low energy first.
        for (int screen : new int[]{R.id.buttonMultiplayer, R.id.buttonNewGame}) {
            click(screen);
            // below the 10 an HD game costs: HD off, SD chosen
            Checkable hd = activity.findViewById(R.id.btnHD);
            assertFalse(((View) hd).isEnabled() || hd.isChecked());
            assertEquals(R.id.btnSD, checkedQuality());
            assertEquals("+6", ((TextView) activity.findViewById(R.id.buttonGetEnergy)).getText().toString());

            // The ad adds 6: 5 + 6 = 11, enough for HD to be chosen again.
            click(R.id.buttonGetEnergy);
            assertEquals(11f, EnergyHelper.getEnergy(activity), 0.001);
            assertEquals("You earned 6 energy.", ShadowToast.getTextOfLatestToast());
            click(R.id.btnHD);
            assertTrue(hd.isChecked());
            assertEquals(R.id.btnHD, checkedQuality());
            if (screen == R.id.buttonMultiplayer) {
                activity.onBackPressed();
                idle();
                // 11 - 6 = 5, so the new-game pass starts from the same energy as the multiplayer
                // pass.
                EnergyHelper.increaseEnergy(activity, -6);
            }
        }
        // Starting the HD game takes 10 of the 11, leaving the 1 asserted below.
        click(R.id.startGameButton);
        assertEquals(0, viewModel().getGameSettings().getQuality());
        assertEquals(1f, EnergyHelper.getEnergy(activity), 0.001);
    }

    /**
     * Opens the continent dialog through the Custom button and clicks the row at the given
     * position, passing the position as the row id too.
     */
    private void pickContinent(int item) {
        click(R.id.btnCustom);
        latestDialogList().performItemClick(null, item, item);
        idle();
    }

    private int checkedQuality() {
        return ((MaterialButtonToggleGroup) activity.findViewById(R.id.toggleGroupPanoramaQuality)).getCheckedButtonId();
    }

    private int checkedFilter() {
        return ((MaterialButtonToggleGroup) activity.findViewById(R.id.toggleGroupPlayingAreaFilter)).getCheckedButtonId();
    }

    /**
     * The cast needs the latest dialog to be an AppCompat AlertDialog and throws otherwise.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ListView latestDialogList() {
        return latestDialog().getListView();
    }
}
