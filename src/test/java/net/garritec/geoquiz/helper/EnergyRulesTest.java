/*
 * Checks EnergyHelper's stored energy and pro state under Robolectric, using only its public
 * calls. Spending and pack purchases change the energy balance, while week, month and lifetime
 * purchases move the pro expiry date that isProVersion and getProUntilDate read. Each test reads
 * back through the same Context its writes used, and later steps in a test start from the state
 * earlier steps left.
 */
package net.garritec.geoquiz.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.garritec.geoquiz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EnergyRulesTest {

    /**
     * One day in milliseconds, used to build and check pro expiry offsets.
     */
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void spendingIsFlooredAtZeroAndPacksCreditMore() {
        EnergyHelper.initialize(context);
        // After initialize the balance must be 20, since 20 - 10 gives the 10 checked next; a
        // further -25 would give -15, but spending is floored at 0.
        EnergyHelper.increaseEnergy(context, -10);
        assertEquals(10f, EnergyHelper.getEnergy(context), 0f);
        EnergyHelper.increaseEnergy(context, -25);
        assertEquals(0f, EnergyHelper.getEnergy(context), 0f);

        // Starting from 0, each pack credits more than its name says: the 100 pack gives 110, the
        // 250 pack 300 (110 to 410) and the 500 pack 600 (410 to 1010).
        EnergyHelper.handlePurchase(context, Constants.ENERGY_100_SKU);
        assertEquals(110f, EnergyHelper.getEnergy(context), 0f);
        EnergyHelper.handlePurchase(context, Constants.ENERGY_250_SKU);
        assertEquals(410f, EnergyHelper.getEnergy(context), 0f);
        EnergyHelper.handlePurchase(context, Constants.ENERGY_500_SKU);
        assertEquals(1010f, EnergyHelper.getEnergy(context), 0f);
        assertFalse(EnergyHelper.isProVersion(context));
    }

    @Test
    public void proWeekAndMonthExtendFromTheLaterOfNowAndExpiry() {
        // an expired pro counts from now
        EnergyHelper.registerPro(context, new Date(System.currentTimeMillis() - DAY));
        // A past expiry is stored but does not make the app pro.
        assertFalse(EnergyHelper.isProVersion(context));
        EnergyHelper.handlePurchase(context, Constants.PRO_1_WEEK_SKU);
        assertTrue(EnergyHelper.isProVersion(context));
        // Because pro had expired, the week counts from now; the expected time is read a moment
        // after the purchase, hence the 5 s tolerance.
        assertEquals(System.currentTimeMillis() + 7 * DAY, EnergyHelper.getProUntilDate(context).getTime(), 5000);

        // an active pro counts from its expiry
        Date until = new Date(System.currentTimeMillis() + 10 * DAY);
        EnergyHelper.registerPro(context, until);
        EnergyHelper.handlePurchase(context, Constants.PRO_1_WEEK_SKU);
        // Because pro is still active, the week is added to the stored expiry exactly, so no
        // tolerance is needed.
        assertEquals(until.getTime() + 7 * DAY, EnergyHelper.getProUntilDate(context).getTime());

        Calendar nextMonth = Calendar.getInstance();
        nextMonth.setTime(EnergyHelper.getProUntilDate(context));
        // A month is one calendar month added to the expiry the week purchase left, so its length
        // in days follows the calendar.
        nextMonth.add(Calendar.MONTH, 1);
        EnergyHelper.handlePurchase(context, Constants.PRO_1_MONTH_SKU);
        assertEquals(nextMonth.getTimeInMillis(), EnergyHelper.getProUntilDate(context).getTime());
    }

    @Test
    public void lifetimeProNeverExpires() {
        EnergyHelper.handlePurchase(context, Constants.PRO_LIFETIME_SKU);

        // A lifetime purchase stores Long.MAX_VALUE as the expiry, and the expiry label then shows
        // the unlimited text.
        assertEquals(Long.MAX_VALUE, EnergyHelper.getProUntilDate(context).getTime());
        assertTrue(EnergyHelper.isProVersion(context));
        assertEquals(context.getString(R.string.text_pro_unlimited), EnergyHelper.getProUntilString(context));
    }
}
