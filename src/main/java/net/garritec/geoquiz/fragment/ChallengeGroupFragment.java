/*
 * Shows one challenge group as a card: header text and image, the group's challenges in a sequence
 * view, and buttons whose state depends on whether the group is active and unlocked. onCreate
 * fetches the activity-scoped GeoQuizViewModel and creates one reusable shop Dialog. onCreateView
 * fills the card and then either wires the unlock button to showUnlockPopup or calls
 * unlockChallengeGroup directly. The popup asks the host activity's BillingClient for prices and
 * starts purchases through MainActivity, and the parent later calls onProductPurchased to switch
 * the card into its unlocked state. Starting a challenge copies the group's current challenge into
 * the shared GameSettings before the game launch helper runs.
 */
package net.garritec.geoquiz.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.transferwise.sequencelayout.SequenceLayout;

import java.util.ArrayList;
import java.util.List;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.activity.MainActivity;
import net.garritec.geoquiz.adapter.ChallengesAdapter;
import net.garritec.geoquiz.helper.ChallengesHelper;
import net.garritec.geoquiz.helper.Constants;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.model.Challenge;
import net.garritec.geoquiz.model.ChallengeGroup;
import net.garritec.geoquiz.model.GameSettings;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

public class ChallengeGroupFragment extends Fragment {

    /**
     * Log tag for the Log.i calls in this class.
     */
    private static String TAG = "ChallengeGroupFragment";

    /**
     * Group this card renders. Only the one-argument constructor sets it, so the no-argument
     * constructor leaves it null, and onCreateView checks for that before reading it.
     */
    private ChallengeGroup challengeGroup;
    /**
     * Root view inflated in onCreateView. unlockChallengeGroup looks up its buttons here, so
     * onCreateView must have run before it is called.
     */
    private View view;
    private GeoQuizViewModel geoQuizViewModel;
    /**
     * Created once in onCreate and reused by every showUnlockPopup call. Each call sets the
     * content view again, so listeners attach to freshly inflated views.
     */
    private Dialog shopDialog;

    protected FirebaseAnalytics mFirebaseAnalytics;
    protected FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * The system uses this constructor when it recreates the fragment, and in that case
     * challengeGroup stays null.
     */
    public ChallengeGroupFragment() {
        // Required empty public constructor
    }

    public ChallengeGroupFragment(ChallengeGroup challengeGroup) {
        this.challengeGroup = challengeGroup;
    }

    public static ChallengeGroupFragment newInstance(ChallengeGroup challengeGroup) {
        return new ChallengeGroupFragment(challengeGroup);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Scoped to the activity, so this card shares its game settings and player with the other
        // fragments of the same activity.
        geoQuizViewModel = ViewModelProviders.of(getActivity()).get(GeoQuizViewModel.class);
        shopDialog = new Dialog(this.getContext());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.part_fragment_challenge, container, false);
        ChallengesHelper.buildChallengeModel(getContext(), challengeGroup);

        if (challengeGroup != null) {
            ((TextView) view.findViewById(R.id.challengeGroupHeader)).setText(challengeGroup.getName());
            ((TextView) view.findViewById(R.id.challengeGroupDescription)).setText(challengeGroup.getDescription());
            SequenceLayout sl = view.findViewById(R.id.sequenceLayout);
            // The SequenceLayout draws the group's challenges through ChallengesAdapter.
            sl.setAdapter(new ChallengesAdapter(getContext(), challengeGroup.getChallenges()));
            ((ImageView) view.findViewById(R.id.challengeGroupHeaderImage)).setImageDrawable(
                    GeneralHelper.getDrawable(challengeGroup.getImgName()));

            // There are three states. With isActive 0 the card shows the coming-soon text, hides
            // the sequence, start and highscore, and disables unlock. A group that is active but
            // locked hides start and highscore and opens the purchase popup when unlock is
            // clicked. In every other case unlockChallengeGroup sets the playable state.
            if (challengeGroup.isActive() == 0) {
                view.findViewById(R.id.challengeComingSoonText).setVisibility(View.VISIBLE);
                view.findViewById(R.id.sequenceLayout).setVisibility(View.GONE);
                view.findViewById(R.id.challengeUnlockButton).setEnabled(false);
                view.findViewById(R.id.startChallengeButton).setVisibility(View.GONE);
                view.findViewById(R.id.challengeHighscoreButton).setVisibility(View.GONE);
            } else if (!challengeGroup.isUnlocked()) {
                view.findViewById(R.id.startChallengeButton).setEnabled(false);
                view.findViewById(R.id.challengeHighscoreButton).setVisibility(View.GONE);
                view.findViewById(R.id.startChallengeButton).setVisibility(View.GONE);
                view.findViewById(R.id.challengeUnlockButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showUnlockPopup(challengeGroup);
                    }
                });
            } else unlockChallengeGroup();
        }

        return view;
    }

    /**
     * Logs a begin-checkout event, shows the shop dialog and then queries prices asynchronously.
     * The two purchase buttons get their listeners only inside the billing callback, so until that
     * response arrives this code does nothing when they are clicked.
     */
    public void showUnlockPopup(ChallengeGroup challengeGroup) {
        Bundle bundle = new Bundle();
        // The item id is built from the group id, so id 3 gives "CheckOut-ChallengeGroup-3".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "CheckOut-ChallengeGroup-" + challengeGroup.getId());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);

        shopDialog.setContentView(R.layout.part_fragment_unlock_challenges);
        shopDialog.setCancelable(true);
        shopDialog.findViewById(R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shopDialog.dismiss();
            }
        });

        // A transparent window background leaves only the inflated layout's own background
        // visible.
        shopDialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        shopDialog.show();

        TextView tv = shopDialog.findViewById(R.id.textUnlockCurrent);
        // Replaces the [[ID]] placeholder in the string resource with the group id, for example
        // "3" for group 3.
        tv.setText(this.getString(R.string.text_unlock_only_this_season_description).replace("[[ID]]",
                "" + challengeGroup.getId()));

        // Product id for this group alone, so id 3 gives "challenge_season_3". The single-season
        // button looks it up in the returned details.
        String currentSeasonSKU = "challenge_season_" + challengeGroup.getId();
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        // Queries every SKU in Constants.ALL_SKU, not only this group's, so one response serves
        // both buttons and the price update.
        for (String s : Constants.ALL_SKU) skuList.add(s);
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // The billing client comes from the host, which must be a MainActivity for this cast.
        BillingClient billingClient = ((MainActivity) getActivity()).getBillingClient();

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                            List<SkuDetails> skuDetailsList) {

                        Log.i(TAG, "onSkuDetailsResponse");
                        // Fills the dialog's price labels from the returned details.
                        GeneralHelper.updateShopDialogPrices(shopDialog,
                                (MainActivity) getActivity(), skuDetailsList);

                        shopDialog.findViewById(R.id.buttonUnlockCurrent).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Readiness is checked at click time rather than when the
                                        // prices arrived. A client that is not ready shows a toast
                                        // instead of starting a purchase.
                                        if (!billingClient.isReady()) {
                                            Toast.makeText(getActivity(),
                                                    R.string.purchase_service_not_available,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            ((MainActivity) getActivity()).purchase(
                                                    GeneralHelper.findSku(skuDetailsList,
                                                            currentSeasonSKU));
                                        }
                                        // Runs in both branches, so the popup also closes when the
                                        // client was not ready.
                                        shopDialog.dismiss();
                                    }
                                });
                        // Same flow as the single-season button, but it looks up the
                        // "challenge_all_seasons" product.
                        shopDialog.findViewById(R.id.buttonUnlockAll).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!billingClient.isReady()) {
                                            Toast.makeText(getActivity(),
                                                    R.string.purchase_service_not_available,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            ((MainActivity) getActivity()).purchase(
                                                    GeneralHelper.findSku(skuDetailsList,
                                                            "challenge_all_seasons"));
                                        }
                                        shopDialog.dismiss();
                                    }
                                });
                    }
                });
    }

    /**
     * Receives the id of a completed purchase. The all-seasons product and this group's own SKU
     * unlock the card, and any other id leaves it unchanged.
     */
    public void onProductPurchased(String sku) {
        if (sku.equals("challenge_all_seasons") || sku.equals(challengeGroup.getSKU())) {
            unlockChallengeGroup();
        }
    }

    private void unlockChallengeGroup() {
        // Only groups with isActive 1 change here. For any other value the views keep the state
        // set in onCreateView.
        if (challengeGroup.isActive() == 1) {
            // Hides the unlock button and clears the header's compound drawables, which removes
            // any icon beside the group name. Start and highscore are then shown and start is
            // enabled.
            view.findViewById(R.id.challengeUnlockButton).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.challengeGroupHeader)).setCompoundDrawables(null,
                    null, null, null);
            view.findViewById(R.id.startChallengeButton).setEnabled(true);
            view.findViewById(R.id.challengeHighscoreButton).setVisibility(View.VISIBLE);
            view.findViewById(R.id.startChallengeButton).setVisibility(View.VISIBLE);
            // Highscore is shown to everyone but is enabled here only when the view model holds a
            // player. Otherwise it keeps the enabled state it already had.
            if (geoQuizViewModel.getPlayer() != null) {
                view.findViewById(R.id.challengeHighscoreButton).setEnabled(true);
            }
            // Start is disabled again once every challenge in the group is passed, so a finished
            // group cannot be started from this card.
            if (challengeGroup.isAllChallengesPassed()) {
                view.findViewById(R.id.startChallengeButton).setEnabled(false);
            }
            view.findViewById(R.id.challengeHighscoreButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Resolves the leaderboard string resource by name at runtime, so
                            // group 2 looks up leaderboard_challenges_season_2. Each season
                            // therefore needs a resource with that name.
                            int id = getResources().getIdentifier(
                                    "leaderboard_challenges_season_" + challengeGroup.getId(),
                                    "string", getContext().getPackageName());

                            ((MainActivity) getActivity()).showLeaderBoard(
                                    getString(id));

                        }
                    });

            view.findViewById(R.id.startChallengeButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i(TAG, "startChallenge Button clicked");
                            // When the version check returns false, no game starts. Instead an
                            // event is logged and a dialog offers to open the store listing.
                            if (!GeneralHelper.checkAppVersion(getContext(), mFirebaseAnalytics,
                                    mFirebaseRemoteConfig)) {
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
                                        "StreetViewInstanceCreationFailedMinAppVersion");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,
                                        bundle);
                                new MaterialAlertDialogBuilder(getActivity())
                                        .setTitle(getString(R.string.text_error_streetview_min_version_failed_title))
                                        .setMessage(getString(R.string.text_error_streetview_min_version_failed_text))
                                        .setPositiveButton(R.string.text_open_play_store,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                            int which) {
                                                        // The market: URI opens the store app for this
                                                        // package. If no app handles it, the
                                                        // ActivityNotFoundException branch opens the web URL
                                                        // from url_play_store instead.
                                                        final String appPackageName = getActivity().getPackageName();
                                                        try {
                                                            startActivity(new Intent(
                                                                    Intent.ACTION_VIEW, Uri.parse(
                                                                    "market://details?id=" + appPackageName)));
                                                        } catch (ActivityNotFoundException anfe) {
                                                            startActivity(new Intent(
                                                                    Intent.ACTION_VIEW, Uri.parse(
                                                                    getString(
                                                                            R.string.url_play_store))));
                                                        }
                                                    }
                                                })
                                        .setNegativeButton(R.string.global_close, new DialogInterface.OnClickListener() {
                                            // Left empty because the dialog builder already closes
                                            // the dialog on any button press.
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        })
                                        .setIcon(R.drawable.icon_warn_svg)
                                        .show();
                            } else {
                                geoQuizViewModel.startNewGame();
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
                                        "ChallengeToStreetViewLink");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,
                                        bundle);
                                // The group decides which challenge is current. That challenge's
                                // five panoramas become the game's predefined locations.
                                Challenge currentChallenge = challengeGroup.getCurrentChallenge();
                                geoQuizViewModel.getGameSettings().setCurrentChallengeGroup(
                                        challengeGroup);
                                geoQuizViewModel.getGameSettings().setCurrentChallenge(
                                        currentChallenge);
                                // Each pano id and its LatLng are appended as a pair, pano1
                                // through pano5 in order, so index i of getPredefinedLocations and
                                // of getPredefinedLatLng refer to the same place.
                                geoQuizViewModel.getGameSettings().getPredefinedLocations().add(
                                        currentChallenge.getPano1());
                                geoQuizViewModel.getGameSettings().getPredefinedLatLng().add(
                                        new LatLng(currentChallenge.getPano1Lat(),
                                                currentChallenge.getPano1Lng()));
                                geoQuizViewModel.getGameSettings().getPredefinedLocations().add(
                                        currentChallenge.getPano2());
                                geoQuizViewModel.getGameSettings().getPredefinedLatLng().add(
                                        new LatLng(currentChallenge.getPano2Lat(),
                                                currentChallenge.getPano2Lng()));
                                geoQuizViewModel.getGameSettings().getPredefinedLocations().add(
                                        currentChallenge.getPano3());
                                geoQuizViewModel.getGameSettings().getPredefinedLatLng().add(
                                        new LatLng(currentChallenge.getPano3Lat(),
                                                currentChallenge.getPano3Lng()));
                                geoQuizViewModel.getGameSettings().getPredefinedLocations().add(
                                        currentChallenge.getPano4());
                                geoQuizViewModel.getGameSettings().getPredefinedLatLng().add(
                                        new LatLng(currentChallenge.getPano4Lat(),
                                                currentChallenge.getPano4Lng()));
                                geoQuizViewModel.getGameSettings().getPredefinedLocations().add(
                                        currentChallenge.getPano5());
                                geoQuizViewModel.getGameSettings().getPredefinedLatLng().add(
                                        new LatLng(currentChallenge.getPano5Lat(),
                                                currentChallenge.getPano5Lng()));
                                // Fixed challenge setup: city locations, the world filter, the
                                // challenge's own difficulty, a time limit of 600, hidden location
                                // names and street view quality.
                                geoQuizViewModel.getGameSettings().setLocationType(GameSettings.LOCATION_TYPES_CITIES);
                                geoQuizViewModel.getGameSettings().setLocationFilter(GameSettings.LOCATION_FILTER_WORLD);
                                geoQuizViewModel.getGameSettings().setDifficulty(
                                        currentChallenge.getDifficulty());
                                geoQuizViewModel.getGameSettings().setTimeLimit(600);
                                geoQuizViewModel.getGameSettings().setShowLocationNames(false);
                                geoQuizViewModel.getGameSettings().setQuality(GameSettings.QUALITY_STREETVIEW);
                                // Hands the filled settings to the helper that starts the game. It
                                // passes the fragment's root view through
                                // ChallengeGroupFragment.this.view because the listener's own view
                                // parameter shadows the field.
                                GeneralHelper.verifyCaptchaAndStartGame(getContext(),
                                        ChallengeGroupFragment.this.view,
                                        geoQuizViewModel, mFirebaseRemoteConfig);
                            }
                        }
                    });
        }
    }
}
