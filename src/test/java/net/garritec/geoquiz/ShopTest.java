/*
 * Exercises the shop dialog and MainActivity's purchase listener. The first test opens the shop
 * from the Go Pro and shop buttons, then tries a purchase that ends in the failure toast with no
 * change in energy. The second hands paid purchases straight to the listener and checks energy,
 * Pro status and which challenge seasons can be started. pay is package-visible and static because
 * NewGameTest uses it to grant Pro.
 */
package net.garritec.geoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import net.garritec.geoquiz.activity.MainActivity;
import net.garritec.geoquiz.helper.EnergyHelper;
import net.garritec.geoquiz.helper.SharedPrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

public class ShopTest extends GeoQuizTestBase {

    @Test
    public void purchaseEndsUnpaidWithFailureToast() {
        startApp();
        click(R.id.buttonGoPro);
        Dialog shop = ShadowDialog.getLatestDialog();
        // Opened from Go Pro, the recharge-energy section is hidden; from the shop button it is
        // visible, and the same dialog object is shown again.
        assertEquals(View.GONE, shop.findViewById(R.id.containerRechargeEnergy).getVisibility());
        shop.findViewById(R.id.closeImg).performClick();

        click(R.id.buttonShop);
        assertTrue(shop.isShowing());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.containerRechargeEnergy).getVisibility());

        shop.findViewById(R.id.buttonPurchase100).performClick();
        idle();
        // Energy stays at the starting 20.
        assertEquals(activity.getString(R.string.purchase_pro_upgrade_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(20f, EnergyHelper.getEnergy(activity), 0f);
    }

    @Test
    public void paidPurchasesAreCredited() throws Exception {
        startApp();
        pay(activity, "energy_100");
        // 20 starting energy plus 100 from energy_100 gives 130, and the header text follows.
        assertEquals(130f, EnergyHelper.getEnergy(activity), 0f);
        assertEquals("Energy: 130", ((TextView) activity.findViewById(R.id.textEnergy)).getText().toString());

        pay(activity, "pro_upgrade_1_month");
        assertTrue(EnergyHelper.isProVersion(activity));
        // With Pro, the header shows the Pro end instead of the energy count.
        assertTrue(((TextView) activity.findViewById(R.id.textEnergy)).getText().toString().startsWith("Pro until"));

        click(R.id.buttonChallenges);
        // Index 1 is the second season's child fragment; its start button stays hidden until
        // season 2 is bought.
        View season2 = seasonView(1);
        assertEquals(View.GONE, season2.findViewById(R.id.startChallengeButton).getVisibility());
        pay(activity, "challenge_season_2");
        assertTrue(SharedPrefUtils.hasPurchased(activity, "challenge_season_2"));
        assertEquals(View.VISIBLE, season2.findViewById(R.id.startChallengeButton).getVisibility());
        // A single-season purchase unlocks only that season; the third stays locked until the
        // all-seasons purchase.
        assertEquals(View.GONE, seasonView(2).findViewById(R.id.startChallengeButton).getVisibility());
        pay(activity, "challenge_all_seasons");
        assertEquals(View.VISIBLE, seasonView(2).findViewById(R.id.startChallengeButton).getVisibility());
        assertEquals(View.VISIBLE, seasonView(3).findViewById(R.id.startChallengeButton).getVisibility());
    }

    /**
     * Picks a child fragment of the shown screen by position, so it depends on the order in which
     * the challenges screen adds its season fragments.
     */
    private View seasonView(int index) {
        return shownFragment().getChildFragmentManager().getFragments().get(index).getView();
    }

    /** Hands a paid purchase to the app's billing listener, as the store would. */
    static void pay(MainActivity activity, String sku) throws Exception {
        // The listener is a private field of MainActivity and is reached by reflection, so
        // renaming the field breaks every caller of pay.
        Field field = MainActivity.class.getDeclaredField("purchasesUpdatedListener");
        field.setAccessible(true);
        ((PurchasesUpdatedListener) field.get(activity)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":1,\"purchaseToken\":\"t1\","
                        + "\"acknowledged\":false,\"purchaseTime\":0}", "")));
        // Idling lets the work the listener posted run, so the caller's assertions see the
        // credited state.
        idle();
    }
}
