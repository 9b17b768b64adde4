/*
 * Base for the game's fragments: it obtains shared analytics and remote-config instances in
 * onCreate and supplies two dialogs. showShopPopup fills and shows a purchase dialog right away,
 * then asks the host MainActivity's billing client for in-app product details and wires the
 * purchase buttons only when that answer arrives. handleStreetViewInstanceCreationError shows how
 * long remains of a 24-hour wait measured from a timestamp kept in shared preferences. Subclasses
 * must assign shopDialog before showShopPopup is called, because this class never creates it, and
 * must implement refreshView.
 */
package net.garritec.geoquiz.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.activity.MainActivity;
import net.garritec.geoquiz.helper.Constants;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.helper.SharedPrefUtils;

public abstract class BaseFragment extends Fragment {
    /**
     * Set in onCreate; every logging call in this class and its subclasses depends on that having
     * run.
     */
    protected FirebaseAnalytics mFirebaseAnalytics;
    protected FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Reused for each shop popup; its content view is replaced on every showShopPopup call.
     */
    protected Dialog shopDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Both instances are obtained before super.onCreate, so a subclass's own onCreate that
        // calls super first can use them.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        super.onCreate(savedInstanceState);
    }

    /**
     * onlyPro hides the energy-recharge section and its divider, leaving only the pro upgrade
     * choices.
     */
    public void showShopPopup(boolean onlyPro) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "CheckOut-NewGame");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);

        // Setting the content view again rebuilds the dialog's views, so buttons and listeners
        // from an earlier popup are not reused.
        shopDialog.setContentView(R.layout.part_fragment_energy_shop);
        shopDialog.setCancelable(true);

        if (onlyPro) {
            shopDialog.findViewById(R.id.containerRechargeEnergy).setVisibility(View.GONE);
            shopDialog.findViewById(R.id.containerDivider).setVisibility(View.GONE);
        }
        ((Button) shopDialog.findViewById(R.id.buttonPurchase100)).setText(GeneralHelper.fromHtmlWithImages(this.getContext(), this.getString(R.string.text_buy_100_energy)));
        ((Button) shopDialog.findViewById(R.id.buttonPurchase250)).setText(GeneralHelper.fromHtmlWithImages(this.getContext(), this.getString(R.string.text_buy_250_energy)));
        ((Button) shopDialog.findViewById(R.id.buttonPurchase500)).setText(GeneralHelper.fromHtmlWithImages(this.getContext(), this.getString(R.string.text_buy_500_energy)));
        ((TextView) shopDialog.findViewById(R.id.textBuyProDescription)).setText(GeneralHelper.fromHtmlWithImages(this.getContext(), this.getString(R.string.text_buy_pro_description)));

        shopDialog.findViewById(R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shopDialog.dismiss();
            }
        });

        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        shopDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog appears before prices are known; until the query below answers, the purchase
        // buttons have no click listeners, so taps on them do nothing.
        shopDialog.show();

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        // Copies every product id from Constants.ALL_SKU into the list; all of them are queried as
        // one-time in-app products.
        for (String s : Constants.ALL_SKU) {
            skuList.add(s);
        }
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // The cast requires this fragment to be hosted by MainActivity; any other host throws a
        // ClassCastException here.
        final BillingClient billingClient = ((MainActivity) getActivity()).getBillingClient();
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                        // Prices shown on the dialog come from the returned details; the listeners
                        // below look up their product in the same list by id.
                        GeneralHelper.updateShopDialogPrices(shopDialog, (MainActivity) getActivity(), skuDetailsList);
                        // click listeners
                        shopDialog.findViewById(R.id.buttonPurchase100).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Readiness is checked at tap time rather than when the listener
                                // is attached, because the connection can drop while the dialog is
                                // open.
                                if (!billingClient.isReady()) {
                                    Toast.makeText(getActivity(), R.string.purchase_service_not_available, Toast.LENGTH_SHORT).show();
                                } else {
                                    ((MainActivity) getActivity()).purchase(
                                            GeneralHelper.findSku(skuDetailsList, "energy_100"));
                                }
                                // The dialog closes whether the purchase was started or the
                                // unavailable toast was shown.
                                shopDialog.dismiss();
                            }
                        });
                        // Same flow as the 100 button, for the energy_250 product.
                        shopDialog.findViewById(R.id.buttonPurchase250).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!billingClient.isReady()) {
                                    Toast.makeText(getActivity(), R.string.purchase_service_not_available, Toast.LENGTH_SHORT).show();
                                } else {
                                    ((MainActivity) getActivity()).purchase(
                                            GeneralHelper.findSku(skuDetailsList, "energy_250"));
                                }
                                shopDialog.dismiss();
                            }
                        });
                        // Same flow, for the energy_500 product.
                        shopDialog.findViewById(R.id.buttonPurchase500).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!billingClient.isReady()) {
                                    Toast.makeText(getActivity(), R.string.purchase_service_not_available, Toast.LENGTH_SHORT).show();
                                } else {
                                    ((MainActivity) getActivity()).purchase(
                                            GeneralHelper.findSku(skuDetailsList, "energy_500"));
                                }
                                shopDialog.dismiss();
                            }
                        });
                        // The three pro buttons follow the same pattern, each with its own product
                        // id.
                        shopDialog.findViewById(R.id.buttonPro1Week).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!billingClient.isReady()) {
                                    Toast.makeText(getActivity(), R.string.purchase_service_not_available, Toast.LENGTH_SHORT).show();
                                } else {
                                    ((MainActivity) getActivity()).purchase(
                                            GeneralHelper.findSku(skuDetailsList, "pro_upgrade_1_week"));
                                }
                                shopDialog.dismiss();
                            }
                        });
                        shopDialog.findViewById(R.id.buttonPro1Month).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!billingClient.isReady()) {
                                    Toast.makeText(getActivity(), R.string.purchase_service_not_available, Toast.LENGTH_SHORT).show();
                                } else {
                                    ((MainActivity) getActivity()).purchase(
                                            GeneralHelper.findSku(skuDetailsList, "pro_upgrade_1_month"));
                                }
                                shopDialog.dismiss();
                            }
                        });
                        shopDialog.findViewById(R.id.buttonProLifetime).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!billingClient.isReady()) {
                                    Toast.makeText(getActivity(), R.string.purchase_service_not_available, Toast.LENGTH_SHORT).show();
                                } else {
                                    ((MainActivity) getActivity()).purchase(
                                            GeneralHelper.findSku(skuDetailsList, "pro_upgrade_1_lifetime"));
                                }
                                shopDialog.dismiss();
                            }
                        });
                    }
                });
    }

    /**
     * Logs the failure, then shows a warning dialog with the time left in a 24-hour window that
     * starts at the stored creation timestamp.
     */
    protected void handleStreetViewInstanceCreationError() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "StreetViewInstanceCreationFailed");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        long millisLeft = 24 * 3600000L;
        // Milliseconds since the epoch, compared below with the current time.
        long streetViewInstanceCreationDate = SharedPrefUtils.getLong(getContext(), "streetview_instance_creation_date");
        // Once more than 24 h have elapsed, no wait is left.
        millisLeft = Math.max(0, millisLeft - (new Date().getTime() - streetViewInstanceCreationDate));
        // Example: 22h 30m 15s elapsed leaves 86,400,000 − 81,015,000 = 5,385,000 ms, which is
        // 5385 s; that gives 1 hour, 1785 % 3600 / 60 = 29 minutes and 45 seconds.
        long secondsLeft = millisLeft / 1000;
        long hoursLeft = secondsLeft / 3600;
        long minutesLeft = (secondsLeft % 3600) / 60;
        secondsLeft = secondsLeft % 60;
        // The minutes and seconds are zero-padded to two digits, so the example prints "1h 29m
        // 45s".
        String timeLeft = String.format("%dh %02dm %02ds", hoursLeft, minutesLeft, secondsLeft);
        // The [[TIME]] placeholder in the localized message is replaced before the HTML is parsed.
        Spanned html = GeneralHelper.fromHtml(getString(R.string.text_error_streetview_too_many_instances_text).replace("[[TIME]]", timeLeft));
        new MaterialAlertDialogBuilder(getActivity())
                .setTitle(getString(R.string.text_error_streetview_too_many_instances_title)).setMessage(html)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The OK button only closes the dialog; nothing else happens.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(R.drawable.icon_warn_svg).show();
    }

    /**
     * Called by the host to update an already-built view; AboutFragment uses it only to report the
     * screen to analytics again.
     */
    public abstract void refreshView();
}
