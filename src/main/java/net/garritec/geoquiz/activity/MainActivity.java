/*
 * Hosts the app's navigation graph and connects it to Google Play Games sign-in and Google Play
 * Billing. onCreate sets things up in order: navigation and the activity-scoped GeoQuizViewModel,
 * the stored or newly generated player name, Remote Config, EnergyHelper, the custom navigator and
 * graph, then the billing client. Each onResume tries silent sign-in; every sign-in path ends in
 * handleSignIn or onDisconnected, which store the Player (or null) in the view model and refresh
 * the home screen. Purchases start in purchase(), come back through purchasesUpdatedListener and
 * are routed by handlePurchase, which records, acknowledges or consumes them and tells the visible
 * fragment. Everything that uses billingClient needs onCreate to have run first.
 */
package net.garritec.geoquiz.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.fragment.ABCGuessFragment;
import net.garritec.geoquiz.fragment.ChallengesFragment;
import net.garritec.geoquiz.fragment.HomeFragment;
import net.garritec.geoquiz.fragment.MapillaryFragment;
import net.garritec.geoquiz.fragment.MultiplayerFragment;
import net.garritec.geoquiz.fragment.NewGameFragment;
import net.garritec.geoquiz.fragment.StreetViewFragment;
import net.garritec.geoquiz.helper.EnergyHelper;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.helper.KeepStateNavigatorJava;
import net.garritec.geoquiz.helper.SharedPrefUtils;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import org.apache.commons.text.CharacterPredicates;
import org.apache.commons.text.RandomStringGenerator;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * launched screen returned.
     */
    private final static int RC_SIGN_IN = 9001;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;
    private static String TAG = MainActivity.class.getSimpleName();
    public NavController navController;
    protected FirebaseAnalytics mFirebaseAnalytics;
    protected FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Obtained through ViewModelProviders.of(this), so it is scoped to this activity and its state
     * survives configuration changes.
     */
    private GeoQuizViewModel geoQuizViewModel;
    private TextView mTextView;
    /**
     * Built and connected in onCreate; it is null before then. Because the connection is
     * asynchronous, calls made right after onCreate can reach a client that is not ready yet.
     */
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchasesUpdatedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);

        // Must come after setContentView, because the nav host view only exists once the layout is
        // inflated.
        navController = Navigation.findNavController(findViewById(R.id.nav_host_fragment));

        geoQuizViewModel = ViewModelProviders.of(this).get(GeoQuizViewModel.class);

        // Pushes any stored name into the view model at once. On first launch this is the empty
        // default, which is replaced a few lines below.
        String playerName = SharedPrefUtils.getString(this, getString(R.string.shared_pref_sign_in_player_name), "");
        geoQuizViewModel.setPlayerAlternativeName(playerName);

        FirebaseApp.initializeApp(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The defaults come from the XML resource. fetchAndActivate is asynchronous and is not
        // awaited, so values read soon after startup may still be the defaults.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        mFirebaseRemoteConfig.fetchAndActivate();

        EnergyHelper.initialize(this);

        // First launch only: no name is stored yet. The range '0'..'Z' filtered to digits and
        // letters leaves 0-9 and A-Z (lowercase lies above 'Z'), so the result looks like
        // "PlayerK3Q9ZA1". It is saved so every later launch reuses the same name.
        if ("".equals(SharedPrefUtils.getString(this, getString(R.string.shared_pref_sign_in_player_name), ""))) {
            RandomStringGenerator randomStringGenerator =
                    new RandomStringGenerator.Builder()
                            .withinRange('0', 'Z')
                            .filteredBy(CharacterPredicates.DIGITS, CharacterPredicates.LETTERS)
                            .build();
            playerName = "Player" + randomStringGenerator.generate(7);
            SharedPrefUtils.putString(this, getString(R.string.shared_pref_sign_in_player_name), playerName);
            geoQuizViewModel.setPlayerAlternativeName(playerName);
        } else {
            // The key was checked as non-empty just above, so the "PlayerUnknown" fallback applies
            // only if the stored value is missing at this read.
            playerName = SharedPrefUtils.getString(this, getString(R.string.shared_pref_sign_in_player_name), "PlayerUnknown");
            geoQuizViewModel.setPlayerAlternativeName(playerName);
        }

        Fragment navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Navigator that keeps fragment state when switching destinations
        KeepStateNavigatorJava navigator = new
                KeepStateNavigatorJava(this, navHostFragment.getChildFragmentManager(), R.id.nav_host_fragment);
        // The navigator is registered before setGraph so the graph can resolve any destination
        // that uses it. Graph inflation looks navigators up by name, so setting the graph first
        // would fail for such destinations.
        navController.getNavigatorProvider().addNavigator(navigator);
        navController.setGraph(R.navigation.my_nav);

        mTextView = findViewById(R.id.text);

        //Billing
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Log.i(TAG, "onPurchasesUpdated: " + purchases);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.
                    Log.i(TAG, "purchase_pro_upgrade_failed - USER_CANCELED");
                    Toast.makeText(MainActivity.this, R.string.purchase_pro_upgrade_failed, Toast.LENGTH_SHORT).show();
                } else {
                    // Handle any other error codes.
                    Log.i(TAG, "purchase_pro_upgrade_failed - " + billingResult.getResponseCode());
                    Toast.makeText(MainActivity.this, R.string.purchase_pro_upgrade_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // enablePendingPurchases is required before the library will build a client. The listener
        // set here receives all purchase updates.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "queryPurchases");
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    GeneralHelper.synchronizePurchases(MainActivity.this, purchasesResult);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (navController.getCurrentDestination().getId() == R.id.homeFragment) {
            Fragment navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);

            Fragment fragment = navHostFragment.getChildFragmentManager().getFragments().get(0);
            if (fragment instanceof HomeFragment) {
                moveTaskToBack(true);
            } else
            if ((fragment instanceof StreetViewFragment)||(fragment instanceof MapillaryFragment)||(fragment instanceof ABCGuessFragment)){
                Toast.makeText(this.getApplicationContext(), this.getString(R.string.global_notification_finish), Toast.LENGTH_SHORT).show();
            }
            else
                navController.navigate(R.id.homeFragment);
        }
        else
            super.onBackPressed();
    }

    /**
     * Try to sign in without user interaction first.
     * If that fails, start the sign in flow or show a warning dialog.
     */
    private void signInSilently() {
        // If the last signed-in account already has the games scopes, it is used directly and no
        // network sign-in is made.
        GoogleSignInOptions signInOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray())) {
            handleSignIn(account);
            Log.i(TAG, "Already signed in");
        } else {
            GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                    signInOptions);
            // This callback is bound to the activity, so it is dropped if the activity stops
            // first.
            signInClient.silentSignIn().addOnCompleteListener(this,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {

                                GoogleSignInAccount signedInAccount = task.getResult();
                                handleSignIn(signedInAccount);
                                Log.i(TAG, "silent sign in");
                            } else {
                                Log.i(TAG, "interactive sign in");
                                // Player will need to sign-in explicitly using via UI
                                if (!SharedPrefUtils.getBoolean(MainActivity.this, MainActivity.this.getString(R.string.shared_pref_sign_in_previous_attempt), false)) {
                                    SharedPrefUtils.putBoolean(MainActivity.this, MainActivity.this.getString(R.string.shared_pref_sign_in_previous_attempt), true);
                                    startSignInIntent();
                                } else if (!SharedPrefUtils.getBoolean(MainActivity.this, MainActivity.this.getString(R.string.shared_pref_sign_in_dont_show_dialog), false)) {
                                    new MaterialAlertDialogBuilder(MainActivity.this)
                                            .setTitle(R.string.text_not_signed_in_warning_title)
                                            .setMessage(R.string.text_not_signed_in_warning)
                                            .setNegativeButton(R.string.text_sign_in_skip, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Don't show this dialog again
                                                    SharedPrefUtils.putBoolean(MainActivity.this, MainActivity.this.getString(R.string.shared_pref_sign_in_dont_show_dialog), true);
                                                }
                                            })
                                            .setPositiveButton(R.string.text_sign_in, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    startSignInIntent();
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();

                                }
                                // Runs right after the sign-in screen is launched or the dialog is
                                // shown, before the user responds. So the player is cleared now
                                // and set again only if handleSignIn later succeeds.
                                onDisconnected();

                            }
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the activity, including from the sign-in, achievements and
        // leaderboard screens, so the sign-in state is rechecked each time.
        signInSilently();
    }

    /**
     * Called when we are disconnected from Google Play Games Services.
     */
    private void onDisconnected() {
        Log.d(TAG, "onDisconnected()");
        // A null player is how the view model marks "not signed in" for anything reading it.
        geoQuizViewModel.setPlayer(null);
        refreshHomeFragment();
    }

    private void handleSignIn(final GoogleSignInAccount signedInAccount) {
        Log.i(TAG, "handleSignIn");
        // Loads the Player asynchronously. There is no failure listener, so a failed lookup leaves
        // the view model's player unchanged.
        PlayersClient playersClient = Games.getPlayersClient(this, signedInAccount);
        playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
            @Override
            public void onSuccess(Player player) {
                Log.i(TAG, "handleSignIn success");
                geoQuizViewModel.setPlayer(player);
                refreshHomeFragment();
            }
        });
    }


    private void showSignInButton() {
        findViewById(R.id.signInButton).setVisibility(View.VISIBLE);
    }


    /**
     * Start a sign in activity. The result is handled in onActivityResult.
     */
    public void startSignInIntent() {
        Log.i(TAG, "startSignInIntent()");
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // The result comes back to onActivityResult under RC_SIGN_IN.
        Intent intent = signInClient.getSignInIntent();
        startActivityForResult(intent, RC_SIGN_IN);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result goes through the same handleSignIn path as silent sign-in. A failure
        // is only logged, so the player stays as onDisconnected left it. From the achievements
        // screen, only RESULT_RECONNECT_REQUIRED is acted on, by clearing the player. No other
        // request code is matched.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                Log.i(TAG, "sign in success");
                // The signed in account is stored in the result.
                GoogleSignInAccount signedInAccount = result.getSignInAccount();
                handleSignIn(signedInAccount);
            } else {
                Log.e(TAG, "error: " + result.getStatus().toString());
            }
        } else if (requestCode == RC_ACHIEVEMENT_UI && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) { //do reconnect
            onDisconnected();
        }
    }


    public void signOut() {
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(
                this,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        Log.i(TAG, "signout");

        // The completion callback is empty, so signing out does not clear the view model's player
        // here.
        googleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });
    }

    public void showAchievements() {
        // Uses the last signed-in account as it stands. If fetching the intent fails, nothing is
        // shown, since only success is handled.
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        Games.getAchievementsClient(this, signedInAccount)
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // RC_ACHIEVEMENT_UI lets onActivityResult detect a reconnect-required
                        // result from this screen.
                        startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }

    public void showLeaderBoard(String leaderboardId) {
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        Games.getLeaderboardsClient(this, signedInAccount)
                .getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // onActivityResult has no branch for RC_LEADERBOARD_UI, so whatever this
                        // screen returns is not acted on.
                        startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                });
    }

    private void refreshHomeFragment() {
        // When signed in, Games popups are drawn in gps_popup_root, at the top and centred
        // horizontally.
        if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            GamesClient gamesClient = Games.getGamesClient(this, GoogleSignIn.getLastSignedInAccount(this));
            if (gamesClient != null) {
                gamesClient.setViewForPopups(findViewById(R.id.gps_popup_root));
                gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
        }
        Fragment navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Returns early if the nav host is missing or its first child is not a HomeFragment, so a
        // refresh requested while another screen is on top does nothing.
        if (navHostFragment == null)
            return;
        if (!(navHostFragment.getChildFragmentManager().getFragments().get(0) instanceof HomeFragment))
            return;
        HomeFragment fragment = (HomeFragment) navHostFragment.getChildFragmentManager().getFragments().get(0);
        fragment.refreshView();

    }

    public void acknowledgePurchaseIfNotAcknowledged(Purchase purchase) {
        // Already-acknowledged purchases are skipped, so calling this again for the same purchase,
        // such as from the ITEM_ALREADY_OWNED or setup paths, is harmless.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.i(TAG, "acknoledgedPurchase: " + purchase.getSku() + " - " + purchase.getPurchaseState());
                }
            };

            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            // acknowledgePurchase is asynchronous: the log line below runs before the listener's
            // response arrives.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
            Log.i(TAG, "acknoledgePurchase: " + purchase.getSku() + " - " + purchase.getPurchaseState());
        }
    }


    /**
     * Only PURCHASED purchases are acted on; pending or other states are ignored here. The
     * purchase is saved as owned, then routed by SKU. "pro_upgrade_1_lifetime" goes to
     * EnergyHelper and is acknowledged, not consumed. SKUs starting with "challenge_season_", or
     * equal to "challenge_all_seasons", are acknowledged and reported to ChallengesFragment. Every
     * other SKU is consumed. The success toast shows only for the last two routes.
     */
    public void handlePurchase(Purchase purchase) {
        Log.i(TAG, "handlePurchase: " + purchase.getSku() + " - " + purchase.getPurchaseState());
        String sku = purchase.getSku();
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Saved before routing, so consumable SKUs are also recorded as purchased.
            SharedPrefUtils.savePurchase(this, purchase.getSku(), true);
            if (purchase.getSku().equals("pro_upgrade_1_lifetime")) {
                EnergyHelper.handlePurchase(this, purchase.getSku());
                acknowledgePurchaseIfNotAcknowledged(purchase);
            } else {
                if (sku.startsWith("challenge_season_") || sku.equals("challenge_all_seasons")) {
                    acknowledgePurchaseIfNotAcknowledged(purchase);

                    Fragment navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                    FragmentManager childFragmentManager = navHostFragment.getChildFragmentManager();
                    // The fragment is found by a tag equal to the destination id as a string. If
                    // it is not present, the notification is skipped.
                    Fragment frg = childFragmentManager.findFragmentByTag(String.valueOf(R.id.challengesFragment));
                    if (frg != null) {
                        ChallengesFragment fragment = (ChallengesFragment) frg;
                        fragment.onProductPurchased(sku);
                    }
                } else {
                    Log.i(TAG, "ENERGY AND PRO");
                    // consumePurchase credits the SKU through EnergyHelper and then consumes it,
                    // so the same SKU can be bought again.
                    consumePurchase(purchase);

                    Fragment navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                    FragmentManager childFragmentManager = navHostFragment.getChildFragmentManager();

                    // A fragment is notified only if it is both the primary navigation fragment
                    // and found under its destination-id tag. With any other screen on top, no
                    // fragment is told.
                    if (childFragmentManager.getPrimaryNavigationFragment() instanceof HomeFragment) {
                        Fragment frg = childFragmentManager.findFragmentByTag(String.valueOf(R.id.homeFragment));
                        if (frg != null) {
                            HomeFragment fragment = (HomeFragment) frg;
                            fragment.onProductPurchased(sku);
                        }
                    } else if (childFragmentManager.getPrimaryNavigationFragment() instanceof NewGameFragment) {
                        Fragment frg = childFragmentManager.findFragmentByTag(String.valueOf(R.id.newGameFragment));
                        if (frg != null) {
                            NewGameFragment fragment = (NewGameFragment) frg;
                            fragment.onProductPurchased(sku);
                        }
                    } else if (childFragmentManager.getPrimaryNavigationFragment() instanceof MultiplayerFragment) {
                        Fragment frg = childFragmentManager.findFragmentByTag(String.valueOf(R.id.multiplayerFragment));
                        if (frg != null) {
                            MultiplayerFragment fragment = (MultiplayerFragment) frg;
                            fragment.onProductPurchased(sku);
                        }
                    }
                }
                Toast.makeText(this, R.string.purchase_pro_upgrade_successful, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void purchase(SkuDetails skuDetails) {
        // A null SkuDetails means the product details are unavailable, so a "service not
        // available" toast is shown instead of a flow.
        if (skuDetails != null) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            BillingResult responseCode = billingClient.launchBillingFlow(this, flowParams);
            // An OK result only means the purchase screen opened; the actual outcome arrives later
            // in purchasesUpdatedListener.
            if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "Could not launch billing workflow");
                Toast.makeText(this, R.string.purchase_pro_upgrade_failed, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.purchase_service_not_available, Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Consumes every owned in-app purchase, whatever its SKU. This includes the lifetime upgrade
     * and challenge seasons, and each one is credited through EnergyHelper. The purchases are
     * queried again afterwards so synchronizePurchases receives a fresh list.
     */
    public void consumePurchases() {
        Log.i(TAG, "consumePurchases!");

        Purchase.PurchasesResult purchasesResult = this.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        for (Purchase purchase : purchasesResult.getPurchasesList()) {
            consumePurchase(purchase);
        }
        Purchase.PurchasesResult result = this.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        GeneralHelper.synchronizePurchases(this, result);
    }

    public void consumePurchase(Purchase purchase) {
        Log.i(TAG, "consumePurchase: " + purchase.getSku());
        // The credit is applied before consumption starts and does not depend on the result. The
        // listener below only logs a successful consume.
        EnergyHelper.handlePurchase(this, purchase.getSku());

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "consumePurchase successful: " + purchase.getSku());
                }
            }
        };

        // consumeAsync returns at once, and the listener runs when Play responds.
        billingClient.consumeAsync(consumeParams, listener);

    }

    /**
     * Returns the client built in onCreate, so callers share its connection; it is null before
     * onCreate has run.
     */
    public BillingClient getBillingClient() {
        return billingClient;
    }
}
