/*
 * Pins down GeneralHelper's rules under Robolectric. These are the Street View quota counter kept
 * in shared preferences and switched by remote config, great-circle distances and their metric and
 * imperial labels, and the timer and difficulty labels. The quota test drives a single counter
 * through one sequence, so each step depends on the window start and count the earlier steps left.
 */
package net.garritec.geoquiz.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import net.garritec.geoquiz.GeoQuizTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

public class GeneralHelperRulesTest extends GeoQuizTestBase {

    /**
     * Preference keys holding the start of the current 24 h quota window and the number of
     * instances counted in it.
     */
    private static final String DATE = "streetview_instance_creation_date";
    private static final String AMOUNT = "streetview_instance_creation_amount";

    @Test
    public void streetViewQuotaCountsInstancesInA24HourWindow() {
        startApp();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance(); // the app's defaults: 10 per 24 h

        long before = System.currentTimeMillis();
        // The first call opens a window at the current time and counts one instance.
        assertTrue(GeneralHelper.checkStreetViewQuota(activity, config));
        assertTrue(SharedPrefUtils.getLong(activity, DATE) >= before);
        assertEquals(1, SharedPrefUtils.getLong(activity, AMOUNT));
        for (int i = 2; i <= 10; i++) {
            assertTrue(GeneralHelper.checkStreetViewQuota(activity, config));
        }
        // The eleventh call inside the window is refused and leaves the count at 10.
        assertFalse(GeneralHelper.checkStreetViewQuota(activity, config));
        assertEquals(10, SharedPrefUtils.getLong(activity, AMOUNT));

        long now = System.currentTimeMillis();
        SharedPrefUtils.putLong(activity, DATE, now - 86400000L + 60000);
        // One minute short of 24 h, the window still holds, so the spent quota keeps refusing.
        assertFalse(GeneralHelper.checkStreetViewQuota(activity, config));
        SharedPrefUtils.putLong(activity, DATE, now - 86400000L);
        // At a full 24 h the window expires: the call passes, the count restarts at 1 and the
        // window restarts from now.
        assertTrue(GeneralHelper.checkStreetViewQuota(activity, config));
        assertEquals(1, SharedPrefUtils.getLong(activity, AMOUNT));
        assertTrue(SharedPrefUtils.getLong(activity, DATE) >= now);

        config.setDefaultsAsync(Collections.singletonMap("streetview_enabled", (Object) "false"));
        SharedPrefUtils.putLong(activity, DATE, 0);
        // With Street View turned off in remote config, the check fails without opening a new
        // window, so the stored start stays 0.
        assertFalse(GeneralHelper.checkStreetViewQuota(activity, config));
        assertEquals(0, SharedPrefUtils.getLong(activity, DATE));
    }

    @Test
    public void distancesFollowTheGreatCircle() {
        LatLng paris = new LatLng(48.8566, 2.3522);
        // Half the equator equals π × 6371, so distances use a 6371 km Earth radius; equal points
        // give exactly 0.
        assertEquals(343.6, GeneralHelper.calcDistance(paris, new LatLng(51.5074, -0.1278)), 0.5);
        assertEquals(Math.PI * 6371, GeneralHelper.calcDistance(new LatLng(0, 0), new LatLng(0, 180)), 0.01);
        assertEquals(0, GeneralHelper.calcDistance(paris, paris), 0);

        // Below 1 km the label shows metres; both figures are rounded to two decimals; 50000 km is
        // still shown, and anything above it, including Integer.MAX_VALUE, shows "-".
        assertEquals("500 m (0.31 mi)", GeneralHelper.getFormattedDistance(0.5));
        assertEquals("1234.57 km (767.12 mi)", GeneralHelper.getFormattedDistance(1234.567));
        assertEquals("50000.00 km (31068.56 mi)", GeneralHelper.getFormattedDistance(50000));
        assertEquals("-", GeneralHelper.getFormattedDistance(50000.1));
        assertEquals("-", GeneralHelper.getFormattedDistance(Integer.MAX_VALUE));
    }

    @Test
    public void timerAndDifficultyLabels() {
        // The timer takes whole seconds and prints minutes, then seconds padded to two digits, so
        // 65 becomes 1:05.
        assertEquals("0:00", GeneralHelper.getFormattedTimer(0));
        assertEquals("1:05", GeneralHelper.getFormattedTimer(65));
        assertEquals("15:00", GeneralHelper.getFormattedTimer(900));

        Context context = RuntimeEnvironment.getApplication();
        // Labels are checked at the band values and just past the outer ones: 2.5 still reads Very
        // hard and only above it Extremely hard, -2.5 still reads Easy and only below it Very
        // easy, and both 0.5 and -0.5 read Medium.
        assertEquals("Extremely hard", GeneralHelper.getFormattedDifficulty(context, 2.6));
        assertEquals("Very hard", GeneralHelper.getFormattedDifficulty(context, 2.5));
        assertEquals("Hard", GeneralHelper.getFormattedDifficulty(context, 1.5));
        assertEquals("Medium", GeneralHelper.getFormattedDifficulty(context, 0.5));
        assertEquals("Medium", GeneralHelper.getFormattedDifficulty(context, -0.5));
        assertEquals("Fairly easy", GeneralHelper.getFormattedDifficulty(context, -1.5));
        assertEquals("Easy", GeneralHelper.getFormattedDifficulty(context, -2.5));
        assertEquals("Very easy", GeneralHelper.getFormattedDifficulty(context, -2.6));
    }
}
