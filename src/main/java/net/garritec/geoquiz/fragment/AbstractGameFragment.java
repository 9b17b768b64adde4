/*
 * Base class for the game screens. It reports the game start to a backend, sets up a bottom-sheet
 * map where the player drops a guess marker, scores the guess, stores a per-round result in the
 * shared view model and moves the round counter on. Between rounds it can hold progress behind
 * interstitial ads, and each ad slot is switched by a remote-config string. Control flows like
 * this: onCreateView wires the buttons and starts loading ads; map taps place the marker through
 * createMarker; makeGuess, or timeIsUp when the timer runs out, records the round and reveals the
 * result panel; the next-round button goes through checkAndShowInterstitial to startNewRound or
 * finishGame. The subclass must assign view and geoQuizViewModel before calling onCreateView, and
 * it supplies initMenu and setPanoramaPosition.
 */
package net.garritec.geoquiz.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.navigation.Navigation;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.api.GeoQuizAPI;
import net.garritec.geoquiz.helper.AchievementManager;
import net.garritec.geoquiz.helper.Constants;
import net.garritec.geoquiz.helper.EnergyHelper;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.helper.RandomPlaceGenerator;
import net.garritec.geoquiz.helper.SharedPrefUtils;
import net.garritec.geoquiz.model.GameRoundResult;
import net.garritec.geoquiz.model.GameSettings;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the map click listener itself, so this same instance is registered in onMapReady and
 * startNewRound, and unregistered after a guess or a timeout so the guess marker stays fixed.
 */
public abstract class AbstractGameFragment extends BaseFragment implements GoogleMap.OnMapClickListener {

    /**
     * Root layout. It is never inflated here, so a subclass must set it before super.onCreateView
     * runs. Its tag (street view, Mapillary or game-limit constant) decides how panoramas, the
     * webview and the hint button are handled.
     */
    protected View view;

    /**
     * Game Attributes
     */
    protected String androidId;
    /**
     * Only compared against 1 or greater than 1, to pick the "game_1" or "game_n" remote-config
     * keys for each ad slot. Nothing in this class changes it.
     */
    protected int gamesPlayedInThisInstance;

    /**
     * Holds the round counter, hints used this round, the round's actual location and the running
     * total score. All scoring and round logic reads and writes it, and onCreateView needs it
     * already assigned.
     */
    protected GeoQuizViewModel geoQuizViewModel;

    /**
     * AdMob Stuff
     */
    protected InterstitialAd mInterstitialBetweenRoundsAd;
    /**
     * Each ad field stays null until its load callback delivers an ad. Failure callbacks set it
     * back to null, and startNewRound and showInterstitial test it to decide whether an ad can be
     * shown.
     */
    protected RewardedAd mRewardedHintAd;

    /**
     * General Set-Up stuff
     */
    protected StreetViewPanorama panorama;
    /**
     * Handed to setPanoramaPosition at the start of every round. It is not assigned in this class.
     */
    protected StreetViewPanoramaView streetViewPanoramaView;

    /**
     * Various flags, Listeners, etc pp
     */
    protected boolean transitionInProgress;
    /**
     * Last value returned by createRandomLocation.
     */
    protected LatLng tempLocation;

    /**
     * Created in initBottomSheet. refreshView and startNewRound collapse it, and the map button
     * toggles it.
     */
    protected BottomSheetBehavior bottomSheetBehavior;
    protected MapView mapView;
    /**
     * Assigned asynchronously in onMapReady, so it is null until the map is ready; startNewRound
     * and refreshView check for that.
     */
    protected GoogleMap gmap;
    /**
     * The player's current guess. It is null at the start of each round and replaced on every tap.
     * makeGuess reads its position, and only createMarker enables the guess button.
     */
    protected Marker marker;
    /**
     * Not assigned in this class. The ad switches are read from it as strings, and the value "-"
     * turns an ad slot off.
     */
    protected FirebaseRemoteConfig mFirebaseRemoteConfig;

    protected String TAG = "Game-" + AbstractGameFragment.class.toString();
    /**
     * At most one countdown per round. It is cancelled before a new one starts, when a guess is
     * made, and in onDestroyView.
     */
    protected CountDownTimer timer;

    /**
     * Everything here uses the pre-set view and view model. The start report is sent
     * asynchronously, the layout and buttons are wired, and ads begin loading only after the ads
     * SDK reports that initialisation is complete.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A Retrofit service built on the string-based helper, so the start report's response body
        // arrives as a String.
        GeoQuizAPI geoQuizAPI = GeneralHelper.buildStringServiceAPI(
                getString(R.string.global_api_base_url)).create(
                GeoQuizAPI.class);

        // Player id and name come from the view model and go into the start report.
        String playerId = geoQuizViewModel.getPlayerId();
        String playerName = geoQuizViewModel.getPlayerName();
        // The stored creation date is read as epoch milliseconds. The SimpleDateFormat below
        // renders it in the device's default time zone with no zone suffix.
        long streetviewInstanceCreationDate = SharedPrefUtils.getLong(getContext(), "streetview_instance_creation_date");
        // Stored as a long but sent as an int, so the cast keeps only the low 32 bits.
        long streetviewInstanceCreationAmount = SharedPrefUtils.getLong(getContext(), "streetview_instance_creation_amount");
        // Kept in a field as well as being sent with the start report.
        androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Sends the auth value, player, device id, app version, pro flag, quality setting and the
        // street-view counters from the preferences.
        Call<String> reportGameStart = geoQuizAPI.reportGameStart(
                GeneralHelper.getAuth(), playerId, playerName, androidId,
                GeneralHelper.getVersionName(getContext()),
                EnergyHelper.isProVersion(getContext()),
                geoQuizViewModel.getGameSettings().getQuality(),
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(streetviewInstanceCreationDate),
                (int) streetviewInstanceCreationAmount
        );

        // Runs asynchronously. Both outcomes are only logged, so a failed report never blocks the
        // game setup.
        reportGameStart.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.i(TAG, "reportGameStart: " + response.body());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.i(TAG, "reportGameStart failed: " + t.getMessage());
            }
        });


        // Loading message here
        if (!geoQuizViewModel.isMultiplayer()) {
            ((TextView) view.findViewById(R.id.textGeneratingLocation)).setText(R.string.text_loading_location);
        } else {
            ((TextView) view.findViewById(R.id.textGeneratingLocation)).setText(R.string.text_generating_random_location);
        }

        // Init Layouting
        initBottomSheet();

        ((TextView) view.findViewById(R.id.headerRoundCounter)).setText(geoQuizViewModel.getGameRound() + " / " + geoQuizViewModel.getMaxGameRounds());

        // Button Handling
        view.findViewById(R.id.makeGuessButton).setOnClickListener(new View.OnClickListener() {
            // Reached only once createMarker has enabled the button, which guarantees a guess
            // marker exists.
            @Override
            public void onClick(View v) {
                makeGuess();
            }
        });

        // The guess or timeout has already moved the round counter on. A value above the maximum
        // therefore means the round just shown was the last one: with five rounds, guessing in
        // round 5 makes it 6, and 6 > 5 finishes the game.
        view.findViewById(R.id.nextRoundButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (geoQuizViewModel.getGameRound() > geoQuizViewModel.getMaxGameRounds()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", "StreetViewToGameResultsLink");
                    mFirebaseAnalytics.logEvent("level_end", bundle);

                    // With true, the ad path ends in finishGame instead of startNewRound.
                    checkAndShowInterstitial(true);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", "StreetViewNextRoundLink");
                    mFirebaseAnalytics.logEvent("level_up", bundle);
                    checkAndShowInterstitial(false);
                }
            }
        });

        // Leads through the one-time explanation dialog to the rewarded ad. The hint itself
        // appears only after the reward is earned.
        view.findViewById(R.id.getHintButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHint();
            }
        });

        // Subclass hook, called after the shared buttons are wired.
        initMenu();

        // Interstitial initialisierung
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            // Ads load only after this callback fires, so until then both ad fields are null.
            // startNewRound disables the hint button then, and showInterstitial goes straight on
            // with the game.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // The adapter status map is used only for logging.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d("MyApp", String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }

                // Ad unit ids are resolved from key names through GeneralHelper.getFinalAdId. The
                // reloads after an ad is shown pass a string resource id directly instead.
                initInterstitialAds(GeneralHelper.getFinalAdId(getContext(), "admob_unit_id_interstitial_geoguess_between_rounds"));
                initRewardedHintVideoAd(GeneralHelper.getFinalAdId(getContext(), "admob_unit_id_rewarded_geoguess_game_hint"));
            }
        });

        return view;
    }

    /**
     * Cancelling the timer keeps onTick and onFinish from working on a view that has been torn
     * down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (timer!=null) {
            timer.cancel();
        }
    }

    /**
     * Requires a placed guess marker and a ready map. It draws the answer, scores the round,
     * stores the result, moves the round counter on, swaps the bottom sheet from the guess
     * controls to the result panel, and may show the after-round-5 interstitial.
     */
    private void makeGuess() {
        if (timer!=null) {
            timer.cancel();
        }

        // Marks the actual location. An anchor of 0.5, 0.9 puts the pin's tip, near its bottom, on
        // the point.
        MarkerOptions actualMarkerOptions = new MarkerOptions().position(geoQuizViewModel.getCurrentLatLng()).anchor(0.5f, 0.9f).title("");
        // The guess button, map taps and the hint are all turned off, so the guess cannot be moved
        // or submitted twice.
        view.findViewById(R.id.makeGuessButton).setEnabled(false);
        gmap.setOnMapClickListener(null);
        view.findViewById(R.id.getHintButton).setEnabled(false);


        actualMarkerOptions.icon(GeneralHelper.vectorToBitmap(getResources(),
                R.drawable.icon_location_svg, getResources().getColor(R.color.colorAccent, null)));
        Marker actualMarker = gmap.addMarker(actualMarkerOptions);

        // A geodesic black line from the guess to the actual location, 7 px wide.
        ArrayList<LatLng> polylineList = new ArrayList<>();
        PolylineOptions line = new PolylineOptions();


        polylineList.add(marker.getPosition());
        polylineList.add(actualMarker.getPosition());

        line.width(7f);
        line.geodesic(true);
        line.color(getResources().getColor(R.color.black));
        line.addAll(polylineList);


        Polyline polyline = gmap.addPolyline(line);
        polyline.setGeodesic(true);

        // The opponent's guess is drawn only in multiplayer, and only when their distance for this
        // round is under 50000 in the units getOpponentDistance uses. The index is round - 1
        // because rounds count from 1 and the counter has not been incremented yet.
        if (geoQuizViewModel.isMultiplayer() && geoQuizViewModel.getGameSettings().getOpponentDistance().get(geoQuizViewModel.getGameRound() - 1) < 50000) {
            MarkerOptions opponentMarkerOptions = new MarkerOptions().position(geoQuizViewModel.getGameSettings().getOpponentLatLng().get(geoQuizViewModel.getGameRound() - 1)).anchor(0.5f, 0.9f).title("x");
            opponentMarkerOptions.icon(GeneralHelper.vectorToBitmap(getContext().getResources(),
                    R.drawable.icon_location_svg, getResources().getColor(R.color.yellow_900, null)));
            Marker opponentMarker = gmap.addMarker(opponentMarkerOptions);

            ArrayList<LatLng> opponentPolylineList = new ArrayList<LatLng>();
            PolylineOptions opponentLine = new PolylineOptions();


            // The grey line runs from the actual location to the opponent's guess, not from the
            // player's guess.
            opponentPolylineList.add(actualMarker.getPosition());
            opponentPolylineList.add(opponentMarker.getPosition());

            opponentLine.width(7f);
            opponentLine.geodesic(true);
            opponentLine.color(getResources().getColor(R.color.grey_60));
            opponentLine.addAll(opponentPolylineList);


            Polyline opponentPolyline = gmap.addPolyline(opponentLine);
            opponentPolyline.setGeodesic(true);
        }

        // The bounds take in the guess, the answer and, under the same condition as above, the
        // opponent's guess, so every drawn marker fits on screen.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(marker.getPosition());
        builder.include(actualMarker.getPosition());
        if (geoQuizViewModel.isMultiplayer() && geoQuizViewModel.getGameSettings().getOpponentDistance().get(geoQuizViewModel.getGameRound() - 1) < 50000) {
            builder.include(geoQuizViewModel.getGameSettings().getOpponentLatLng().get(geoQuizViewModel.getGameRound() - 1));
        }

        // Fits the bounds into a 500 x 500 pixel area with 25 px padding. The size is given
        // explicitly instead of being taken from the map's measured layout.
        gmap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 500, 500, 25));

        // Distance between guess and answer in the units of GeneralHelper.calcDistance.
        // calculateScore turns it into points.
        double distance = GeneralHelper.calcDistance(marker.getPosition(), geoQuizViewModel.getCurrentLatLng());
        String distanceFormatted = GeneralHelper.getFormattedDistance(distance);
        // The total is read before the result is stored and again after, so the header counter
        // animates from the old total to the new one.
        int oldScore = geoQuizViewModel.getTotalScore();
        // calculateScore reads the hints used this round, so it has to run before the hint count
        // is reset below.
        int score = calculateScore(distance);
        String scoreFormatted = "" + score;


        // The result is keyed by the round being played, before the increment.
        GameRoundResult gameRoundResult = new GameRoundResult(geoQuizViewModel.getGameRound());
        gameRoundResult.setActualLat(geoQuizViewModel.getCurrentLatLng().latitude);
        gameRoundResult.setActualLng(geoQuizViewModel.getCurrentLatLng().longitude);
        gameRoundResult.setGuessedLat(marker.getPosition().latitude);
        gameRoundResult.setGuessedLng(marker.getPosition().longitude);
        gameRoundResult.setDistance(distance);
        gameRoundResult.setHintsUsed(geoQuizViewModel.getHintsUsed());
        gameRoundResult.setScore(score);
        gameRoundResult.setOrgLatLng(geoQuizViewModel.getOrgLatLng());
        gameRoundResult.setOrgPanoId(geoQuizViewModel.getOrgPanoId());
        geoQuizViewModel.storeGameRoundResult(geoQuizViewModel.getGameRound(), gameRoundResult);
        // Runden inkrementieren
        if (geoQuizViewModel.getGameRound() <= 5) {
            // Incrementing stops once the counter reaches 6. A guess in round 5 makes it 6, which
            // the next-round button treats as the end and the post-guess ad check treats as "after
            // round 5".
            geoQuizViewModel.incrementGameRound();
        }

        // Resets the hint count for the next round. It must come after calculateScore and
        // setHintsUsed have read it.
        geoQuizViewModel.setHintsUsed(0);


        // The sequence id is set only for Mapillary quality and is null otherwise. This happens on
        // the same object after it was handed to storeGameRoundResult.
        if (geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_MAPILLARY_V4) {
            gameRoundResult.setSeqId(geoQuizViewModel.getOrgSequenceId());
        } else {
            gameRoundResult.setSeqId(null);
        }

        // Achievements are processed only with a signed-in Google account. Their popups appear in
        // the gps_popup view at the top centre.
        if (GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
            GamesClient gamesClient = Games.getGamesClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()));

            gamesClient.setViewForPopups(view.findViewById(R.id.gps_popup));
            gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            AchievementManager.finishRound(
                    getContext(),
                    Games.getAchievementsClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext())),
                    geoQuizViewModel);
        } else {
            Log.i(TAG, "Not logged in, no achievements");
        }

        // Animates the header from the previous total to the new total.
        startCountAnimation(view.findViewById(R.id.headerScoreCounter), oldScore, geoQuizViewModel.getTotalScore());
        ((TextView) view.findViewById(R.id.resultDistance)).setText(GeneralHelper.fromHtml(getString(R.string.global_guess_result_offset).replace("[[DISTANCE]]", distanceFormatted)));
        ((TextView) view.findViewById(R.id.resultScore)).setText(GeneralHelper.fromHtml(getString(R.string.global_guess_result_score).replace("[[SCORE]]", scoreFormatted)));

        // The counter is already incremented, so this round's opponent entry is at round - 2: a
        // guess in round 3 moves the counter to 4 and reads index 2, the third entry. Unlike the
        // markers above, this text is shown whatever the opponent's distance.
        if (geoQuizViewModel.isMultiplayer()) {
            view.findViewById(R.id.resultOpponent).setVisibility(View.VISIBLE);
            String textResultOpponent = getString(R.string.global_guess_result_opponent)
                    .replace("[[SCORE]]", geoQuizViewModel.getGameSettings().getOpponentScore().get(geoQuizViewModel.getGameRound() - 2) + "")
                    .replace("[[OPPONENT]]", geoQuizViewModel.getGameSettings().getOpponentName())
                    .replace("[[DISTANCE]]", GeneralHelper.getFormattedDistance(geoQuizViewModel.getGameSettings().getOpponentDistance().get(geoQuizViewModel.getGameRound() - 2)));
            ((TextView) view.findViewById(R.id.resultOpponent)).setText(GeneralHelper.fromHtml(textResultOpponent));
        } else {
            view.findViewById(R.id.resultOpponent).setVisibility(View.GONE);
        }

        ((ProgressBar) view.findViewById(R.id.resultScoreProgressBar)).setMax(10000);
        ((ProgressBar) view.findViewById(R.id.resultScoreProgressBar)).setProgress(score);



        // Must start before the layout params change, so the bottom sheet animates the swap: a 300
        // ms delay, then one second with an overshoot.
        ChangeBounds transition = new ChangeBounds();
        transition.setStartDelay(300);
        transition.setInterpolator(new AnticipateOvershootInterpolator());
        transition.setDuration(1000L);
        TransitionManager.beginDelayedTransition(view.findViewById(R.id.bottomSheetLinearLayout), transition);

        // Showing the result panel at wrap-content height hides the guess row at height 0. A
        // result-panel height of 0 is what onAdLoaded checks to tell a running round from a shown
        // result.
        ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.guessResultContainer).getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.findViewById(R.id.guessResultContainer).setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParamsMakeGuess = view.findViewById(R.id.makeGuessContainer).getLayoutParams();
        layoutParamsMakeGuess.height = 0;
        view.findViewById(R.id.makeGuessContainer).setLayoutParams(layoutParamsMakeGuess);


        // After the final guess (counter now 6), an interstitial is shown straight away. The first
        // game and later games, and street-view and Mapillary quality, each have their own config
        // key, and "-" turns a slot off. The decision rests only on round, game count, quality and
        // that string.
        if (
                (gamesPlayedInThisInstance == 1 && geoQuizViewModel.getGameRound() == 6 && geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_STREETVIEW && !("-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_1_after_round_5_type_streetview)))))
                        || (gamesPlayedInThisInstance == 1 && geoQuizViewModel.getGameRound() == 6 && geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_MAPILLARY_V4 && !("-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_1_after_round_5_type)))))
                        || (gamesPlayedInThisInstance > 1 && geoQuizViewModel.getGameRound() == 6 && geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_STREETVIEW && !("-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_n_after_round_5_type_streetview)))))
                        || (gamesPlayedInThisInstance > 1 && geoQuizViewModel.getGameRound() == 6 && geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_MAPILLARY_V4 && !("-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_n_after_round_5_type)))))
        ) {
            // Only shows the ad. The player still uses the next-round button afterwards, and
            // checkAndShowInterstitial offers no ad slot for counter value 6.
            showInterstitialAfterGuess();
        }

    }

    /**
     * Counts the text from the old value to the new one over 1.5 s, for example from 12000 to
     * 19000, writing each animated value as plain text.
     */
    protected void startCountAnimation(TextView textView, int oldScore, int newScore) {
        ValueAnimator animator = ValueAnimator.ofInt( oldScore, newScore);
        animator.setDuration(1500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textView.setText(animation.getAnimatedValue().toString());
            }
        });
        animator.start();
    }

    /**
     * Loads one interstitial into the field. The default callback reloads after the ad fails,
     * shows or is dismissed, and when the ad shows it also moves the game on. showInterstitial and
     * showInterstitialAfterGuess replace this callback just before showing.
     */
    protected void initInterstitialAds(String adId) {
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        InterstitialAd.load(getContext(), adId, interstitialAdRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialBetweenRoundsAd = interstitialAd;
                        mInterstitialBetweenRoundsAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                mInterstitialBetweenRoundsAd = null;
                                // A failed show clears the field and asks for a fresh ad with the
                                // same unit id.
                                initInterstitialAds(adId);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.i(TAG, "Loading new interstital");
                                // The field is cleared as soon as the ad appears, so nothing
                                // reuses a shown ad, and the next one loads while this one is on
                                // screen.
                                mInterstitialBetweenRoundsAd = null;
                                initInterstitialAds(adId);
                                // A counter above 5 means the last round is over.
                                if (geoQuizViewModel.getGameRound() > 5) {
                                    finishGame();
                                } else {
                                    startNewRound();
                                }
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                mInterstitialBetweenRoundsAd = null;
                                initInterstitialAds(adId);
                            }
                        });

                    }

                    // No retry is scheduled on a load failure, so the field stays null until
                    // something else calls initInterstitialAds.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialBetweenRoundsAd = null;
                        // The error code and message go into analytics as the event source.
                        Bundle bundle = new Bundle();
                        bundle.putString("source", loadAdError.getCode() + ": " + loadAdError.getMessage());
                        mFirebaseAnalytics.logEvent("ad_failed_to_load_interstitial", bundle);
                        Log.i(TAG, "Ad failed to load: " + loadAdError.getMessage());
                    }
                });
    }

    /**
     * Loads the rewarded ad used for hints. A successful load can enable the hint button, and a
     * failure disables it with a no-hint label.
     */
    protected void initRewardedHintVideoAd(String adId) {
        AdRequest rewardedAdRequest = new AdRequest.Builder().build();
        RewardedAd.load(getContext(), adId, rewardedAdRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        // Stored before the button check, so startNewRound can enable the hint
                        // button later even when the check below leaves it alone.
                        mRewardedHintAd = rewardedAd;

                        // Views from a game-limit screen, tagged "GameLimit", keep their own
                        // hint-button state. The button is only enabled once a rewarded ad is
                        // actually held, and not while a round's result is shown.
                        if (view != null && getContext() != null && !Constants.VIEW_GAMELIMIT.equals(view.getTag())
                                && view.findViewById(R.id.guessResultContainer).getLayoutParams().height == 0) {
                            view.findViewById(R.id.getHintButton).setEnabled(true);
                            ((Button) view.findViewById(R.id.getHintButton)).setText(getString(R.string.global_get_hint));
                        }
                    }

                    // The field is cleared, so the next round starts with the hint button
                    // disabled.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        mRewardedHintAd = null;
                        Bundle bundle = new Bundle();
                        bundle.putString("source", loadAdError.getCode() + ": " + loadAdError.getMessage());
                        mFirebaseAnalytics.logEvent("ad_failed_to_load_rewarded", bundle);
                        Log.i(TAG, "Ad failed to load: " + loadAdError.getMessage());
                        // Game-limit views are left alone here as well.
                        if (view != null && !Constants.VIEW_GAMELIMIT.equals(view.getTag())) {
                            // Exceptions while updating the button are swallowed, so a failed load
                            // never crashes the fragment.
                            try {
                                view.findViewById(R.id.getHintButton).setEnabled(false);
                                ((Button) view.findViewById(R.id.getHintButton)).setText(getString(R.string.global_no_hint));
                            } catch (Exception ex) {

                            }
                        }
                    }
                }
        );
    }

    /**
     * Decides whether an ad comes before advancing. Only non-pro players outside challenges, or in
     * challenge group 1 or lower, are considered. Remote config must have ads on, and the slot for
     * the round just finished (counter 2 to 5, meaning after rounds 1 to 4) must not be "-". For
     * example, in a second game with the counter at 3, the game_n after-round-2 key is checked.
     * Every other case advances at once.
     */
    protected void checkAndShowInterstitial(boolean finishGame) {
        // Bezahlversion? Ok, dann keine Ads!
        if (!EnergyHelper.isProVersion(getContext())
                && (geoQuizViewModel.getGameSettings().getCurrentChallengeGroup() == null || geoQuizViewModel.getGameSettings().getCurrentChallengeGroup().getId() <= 1)) {
            // AdMob muss aktiviert sein!
            if (("true".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_enabled)))
                    && ((gamesPlayedInThisInstance == 1 && geoQuizViewModel.getGameRound() == 2 && !("-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_1_after_round_1_type)))))
                    || (gamesPlayedInThisInstance == 1 && geoQuizViewModel.getGameRound() == 3 && !("-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_1_after_round_2_type)))))
                    || (gamesPlayedInThisInstance == 1 && geoQuizViewModel.getGameRound() == 4 && !("-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_1_after_round_3_type)))))
                    || (gamesPlayedInThisInstance == 1 && geoQuizViewModel.getGameRound() == 5 && !("-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_1_after_round_4_type)))))
                    || (gamesPlayedInThisInstance > 1 && geoQuizViewModel.getGameRound() == 2 && !("-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_n_after_round_1_type)))))
                    || (gamesPlayedInThisInstance > 1 && geoQuizViewModel.getGameRound() == 3 && !("-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_n_after_round_2_type)))))
                    || (gamesPlayedInThisInstance > 1 && geoQuizViewModel.getGameRound() == 4 && !("-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_n_after_round_3_type)))))
                    || (gamesPlayedInThisInstance > 1 && geoQuizViewModel.getGameRound() == 5 && !("-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_n_after_round_4_type)))))
            ))) {

                // A preference flag of 0 means the ad explanation has never been shown.
                int adDialogShown = SharedPrefUtils.getInt(getActivity(), getString(R.string.shared_pref_admob_user_dialog_shown));

                if (adDialogShown == 0) {


                    // The flag is written before the dialog opens, so it appears only once even if
                    // the screen is left while it is open.
                    SharedPrefUtils.putInt(getActivity(), getString(R.string.shared_pref_admob_user_dialog_shown), 1);

                    // The dialog cannot be cancelled, so the game continues only through OK, which
                    // shows the ad.
                    new MaterialAlertDialogBuilder(getActivity())
                            .setTitle(getString(R.string.text_help_admob_dialog_title))
                            .setMessage(GeneralHelper.fromHtml(getString(R.string.text_help_admob_dialog_text)))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showAdBetweenRounds(finishGame);
                                }
                            })
                            .setIcon(R.drawable.icon_ads_svg)
                            .setCancelable(false)
                            .show();
                } else {
                    showAdBetweenRounds(finishGame);
                }
            } else {
                // Ads are off or the slot is disabled: move on without an ad.
                if (finishGame) {
                    finishGame();
                } else {
                    startNewRound();
                }
            }
        } else {
            // Pro version, or a challenge group above 1: no ads at all.
            if (finishGame) {
                finishGame();
            } else {
                startNewRound();
            }
        }
    }

    /**
     * Shows the loaded interstitial and moves the game on with it. When no ad is held, it records
     * the miss and moves on at once, so the game never waits for an ad.
     */
    protected void showInterstitial(boolean finishGame) {
        if (mInterstitialBetweenRoundsAd != null) {
            // This replaces the callback set in initInterstitialAds, so the game advances here:
            // when the ad fails to show, or as soon as it appears, behind it, not when it is
            // dismissed.
            mInterstitialBetweenRoundsAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    mInterstitialBetweenRoundsAd = null;
                    // The replacement ad uses the string resource id directly.
                    initInterstitialAds(getString(R.string.admob_unit_id_interstitial_geoguess_between_rounds));
                    // The show error code and message are logged to analytics.
                    Bundle bundle = new Bundle();
                    bundle.putString("source", adError.getCode() + ": " + adError.getMessage());
                    mFirebaseAnalytics.logEvent("ad_failed_to_show_interstitial", bundle);
                    Log.i(TAG, "Ad failed to show: " + adError.getMessage());
                    if (finishGame) {
                        finishGame();
                    } else {
                        startNewRound();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    initInterstitialAds(getString(R.string.admob_unit_id_interstitial_geoguess_between_rounds));

                    if (finishGame) {
                        finishGame();
                    } else {
                        startNewRound();
                    }

                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    initInterstitialAds(getString(R.string.admob_unit_id_interstitial_geoguess_between_rounds));
                }
            });
            // The callback set above takes the game forward; this call only starts the ad.
            mInterstitialBetweenRoundsAd.show(getActivity());
        } else {
            // The same event name as a load failure, with the source marking that nothing was
            // loaded.
            Bundle bundle = new Bundle();
            bundle.putString("source", "null or not loaded");
            mFirebaseAnalytics.logEvent("ad_failed_to_load_interstitial", bundle);
            if (finishGame) {
                finishGame();
            } else {
                startNewRound();
            }
        }

    }

    /**
     * Shows the interstitial right after the final guess without moving the game on. All three
     * callbacks only reload an ad. When no ad is held, only an analytics event is recorded.
     */
    protected void showInterstitialAfterGuess() {
        if (mInterstitialBetweenRoundsAd != null) {
            mInterstitialBetweenRoundsAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    Log.i(TAG, "Loading new interstital");
                    Bundle bundle = new Bundle();
                    bundle.putString("source", adError.getCode() + ": " + adError.getMessage());
                    mFirebaseAnalytics.logEvent("ad_failed_to_show_interstitial", bundle);
                    Log.i(TAG, "Ad failed to show: " + adError.getMessage());
                    initInterstitialAds(getString(R.string.admob_unit_id_interstitial_geoguess_between_rounds));
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    initInterstitialAds(getString(R.string.admob_unit_id_interstitial_geoguess_between_rounds));

                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    initInterstitialAds(getString(R.string.admob_unit_id_interstitial_geoguess_between_rounds));
                }
            });
            mInterstitialBetweenRoundsAd.show(getActivity());
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("source", "null or not loaded");
            mFirebaseAnalytics.logEvent("ad_failed_to_load_interstitial", bundle);
        }

    }

    /**
     * Shows the rewarded ad. The hint appears only through the earned-reward listener, so closing
     * the ad early gives no hint. Each callback disables the hint button and requests the next ad.
     */
    private void showRewardedHintAd() {
        if (mRewardedHintAd != null) {
            mRewardedHintAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.
                            Bundle bundle = new Bundle();
                            bundle.putString("source", adError.getCode() + ": " + adError.getMessage());
                            mFirebaseAnalytics.logEvent("ad_failed_to_show_rewarded", bundle);

                            Log.i(TAG, "onAdFailedToShowFullScreenContent()");
                            // This runs in the ad callback, so it uses the fragment's current
                            // view.
                            view.findViewById(R.id.getHintButton).setEnabled(false);
                            initRewardedHintVideoAd(getString(R.string.admob_unit_id_rewarded_geoguess_game_hint));
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            view.findViewById(R.id.getHintButton).setEnabled(false);
                            // The reload can re-enable the hint button through onAdLoaded while
                            // the round is still running. That makes several hints per round
                            // possible, each with a smaller radius.
                            initRewardedHintVideoAd(getString(R.string.admob_unit_id_rewarded_geoguess_game_hint));
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            view.findViewById(R.id.getHintButton).setEnabled(false);
                            initRewardedHintVideoAd(getString(R.string.admob_unit_id_rewarded_geoguess_game_hint));
                        }
                    });
            mRewardedHintAd.show(getActivity(), new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Runs only when the ad reports the reward as earned.
                    showHint();
                }
            });
        } else {
            // With no ad held, only a log line and an analytics event are produced, and the button
            // state is unchanged.
            Log.i(TAG, "rewardedAd == null or not loaded");
            Bundle bundle = new Bundle();
            bundle.putString("source", "null or not loaded");
            mFirebaseAnalytics.logEvent("ad_failed_to_show_rewarded", bundle);
        }
    }

    /**
     * The first use shows a one-time, non-cancellable explanation dialog, and its flag is stored
     * before the dialog opens. Later uses go straight to the rewarded ad.
     */
    private void getHint() {

        int showHintDialogShown = SharedPrefUtils.getInt(getActivity(), getString(R.string.shared_pref_get_hint_dialog_shown));

        if (showHintDialogShown == 0) {

            SharedPrefUtils.putInt(getActivity(), getString(R.string.shared_pref_get_hint_dialog_shown), 1);

            new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getString(R.string.text_help_hint_dialog_title))
                    .setMessage(GeneralHelper.fromHtml(getString(R.string.text_help_hint_dialog_text)))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showRewardedHintAd();
                        }
                    })
                    .setIcon(R.drawable.icon_ads_svg)
                    .setCancelable(false)
                    .show();
        } else {
            showRewardedHintAd();
        }
    }

    /**
     * Greys out the world except a circular window. The radius shrinks with each hint used this
     * round: the second hint divides the base radius by 2, the third by 3. Europe and USA filters
     * use a separate base radius.
     */
    private void showHint() {
        // Integer division, so the radius in metres is truncated.
        int hintRadius = Constants.HINT_RADIUS_STD_M / (geoQuizViewModel.getHintsUsed() + 1);
        if (geoQuizViewModel.getGameSettings().getLocationFilter() == GameSettings.LOCATION_FILTER_EUROPE || geoQuizViewModel.getGameSettings().getLocationFilter() == GameSettings.LOCATION_FILTER_USA) {
            hintRadius = Constants.HINT_RADIUS_FILTERED_M / (geoQuizViewModel.getHintsUsed() + 1);
        }

        // The window's centre is picked at random from the actual location and the hint radius, so
        // the answer is not necessarily at its centre.
        LatLng latLng = RandomPlaceGenerator.getRandomLocationInCircle2(geoQuizViewModel.getCurrentLatLng(), hintRadius);
        // Incremented after the radius is computed, so the first hint uses the full base radius.
        geoQuizViewModel.incrementHintsUsed();

        // Re-adds the guess marker at the same position, and that also re-enables the guess
        // button.
        if (marker != null) {
            createMarker(marker.getPosition());
        }
        // The hole is centred on the randomised point, not on the current location. Its radius in
        // createHole's units is hintRadius / 1000 + 250; for example, 2500000 gives 2750 and
        // 1250000 gives 1500.
        gmap.addPolygon(createPolygonWithCircle(getContext(), latLng, (hintRadius / 1000) + Constants.HINT_RADIUS_SECURITY_KM));

        // Zoom level 2 shows a continent-scale view around the window's centre.
        gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 2f));
        // Disabled until the next rewarded ad loads. The earlier hint polygons stay on the map
        // until startNewRound clears it.
        view.findViewById(R.id.getHintButton).setEnabled(false);
    }

    /**
     * The navigation default enter or exit animation is used whatever transition was requested.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return AnimationUtils.loadAnimation(getActivity(),
                enter ? R.anim.nav_default_enter_anim : R.anim.nav_default_exit_anim);
    }

    /**
     * Replaces any existing guess marker with one at the tapped point, tinted with the primary
     * colour, and enables the guess button. The tag is set to an empty string.
     */
    public void createMarker(LatLng latLng) {
        MarkerOptions markerOption = new MarkerOptions().position(latLng).anchor(0.5f, 0.9f).title("");

        view.findViewById(R.id.makeGuessButton).setEnabled(true);

        // Removing the old marker first keeps only one guess marker on the map.
        if (marker != null) {
            marker.remove();
        }




        if (getResources() != null) {
            markerOption.icon(GeneralHelper.vectorToBitmap(getResources(),
                    R.drawable.icon_location_svg, getResources().getColor(R.color.colorPrimary, null)));
        }
        marker = gmap.addMarker(markerOption);
        marker.setTag("");
    }

    /**
     * The drawable is looked up by resource name in this app's package. It is scaled to the exact
     * width and height without filtering, so the aspect ratio is not kept.
     */
    public Bitmap resizeBitmap(String drawableName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(drawableName,
                "drawable", getContext().getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }


    /**
     * Taps are ignored until the round's actual location is known, so no guess can be placed
     * before the panorama's location is set.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (geoQuizViewModel.getCurrentLatLng() != null) {

            createMarker(latLng);
        }
    }


    /**
     * Only makes the loading container visible.
     */
    private void showProgressBar() {
        view.findViewById(R.id.progressbarLocationGenerationContainer).setVisibility(View.VISIBLE);
    }

    /**
     * Also caches the generated location in tempLocation.
     */
    protected LatLng createRandomLocation() {
        return tempLocation = RandomPlaceGenerator.createRandomLocation(getContext(), geoQuizViewModel.getGameSettings());
    }

    /**
     * Stops any running countdown and shows the full limit in neutral grey. It does not start a
     * new countdown.
     */
    protected void resetTimer() {
        if (timer!=null) {
            timer.cancel();
        }
        ((TextView) view.findViewById(R.id.headerTimerCounter)).setText(GeneralHelper.getFormattedTimer(geoQuizViewModel.getGameSettings().getTimeLimit()));
        ((TextView) view.findViewById(R.id.headerTimerCounter)).setTextColor(ContextCompat.getColor(getContext(), R.color.grey_20));

    }

    /**
     * Resets the screen for a new game: it starts a round, reapplies the map style, sets the
     * loading text, logs the level start, resets the score and round headers and the next-round
     * label, and collapses the sheet.
     */
    @Override
    public void refreshView() {
        Log.i(TAG, "refreshView()");
        startNewRound();

        // The screen class name is fixed as "StreetViewFragment", while the screen name is the
        // runtime subclass's name.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), "StreetViewFragment");

        // The map may not be ready yet. In that case onMapReady applies the same style rule later.
        if (gmap != null) {
            if (!geoQuizViewModel.getGameSettings().isShowLocationNames()) {
                gmap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));
            } else {
                gmap.setMapStyle(null);
            }
        }

        // Loading message here
        if (geoQuizViewModel.getGameSettings().getCurrentChallengeGroup() == null && !geoQuizViewModel.isMultiplayer()) {
            ((TextView) view.findViewById(R.id.textGeneratingLocation)).setText(R.string.text_generating_random_location);
        } else {
            ((TextView) view.findViewById(R.id.textGeneratingLocation)).setText(R.string.text_loading_location);
        }

        // Logged once per new game, next to the level_up and level_end events from the next-round
        // button.
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "StreetViewNewLevel");
        mFirebaseAnalytics.logEvent("level_start", bundle);

        ((TextView) view.findViewById(R.id.headerScoreCounter)).setText(0 + "");
        ((TextView) view.findViewById(R.id.headerRoundCounter)).setText("1 / " + geoQuizViewModel.getMaxGameRounds());

        // The header shows a literal round 1 here, not the view model's counter.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        ((Button) view.findViewById(R.id.nextRoundButton)).setText(R.string.global_next_round);
    }

    /**
     * Starts a one-second countdown from the configured limit in seconds. A limit of 0 means 15
     * minutes (900000 ms). The display turns red at 30 s or less, and expiry ends the round
     * through timeIsUp.
     */
    protected void startTimer() {
        if (timer!=null) {
            timer.cancel();
        }
        ((TextView) view.findViewById(R.id.headerTimerCounter)).setText(GeneralHelper.getFormattedTimer(geoQuizViewModel.getGameSettings().getTimeLimit()));
        ((TextView) view.findViewById(R.id.headerTimerCounter)).setTextColor(getContext().getColor(R.color.grey_20));

        // Seconds to milliseconds: for example, 120 gives 120000.
        int timeLimit = geoQuizViewModel.getGameSettings().getTimeLimit() * 1000;
        if (timeLimit == 0) {
            timeLimit = 15 * 60 * 1000;
        }
        timer = new CountDownTimer(timeLimit, 1000L) {

            // For example, 29500 ms left shows 29 s, turned red.
            public void onTick(long millisUntilFinished) {

                // The view is looked up through the outer fragment's field on every tick, and the
                // null check skips ticks when the counter view cannot be found.
                TextView timerView = AbstractGameFragment.this.view.findViewById(R.id.headerTimerCounter);
                if (timerView != null) {
                    timerView.setText(GeneralHelper.getFormattedTimer((int) (millisUntilFinished / 1000)));

                    // Less than 30 seconds left
                    if (millisUntilFinished <= 30000 && getContext() != null) {
                        timerView.setTextColor(getContext().getColor(R.color.red));
                    }
                }

            }

            // timeIsUp records the timed-out round before the label switches to "over".
            public void onFinish() {
                timeIsUp();
                ((TextView) AbstractGameFragment.this.view.findViewById(R.id.headerTimerCounter)).setText("over");
            }

        }.start();
    }

    /**
     * Ends the round with no guess. It stores a result with out-of-range guess coordinates (360,
     * 360), distance Integer.MAX_VALUE and score 0, then moves the counter on the same way
     * makeGuess does. No markers, achievements, score animation or post-guess ad follow. Nothing
     * happens when the fragment has no view.
     */
    private void timeIsUp() {
        if (view != null) {
            view.findViewById(R.id.makeGuessButton).setEnabled(false);
            view.findViewById(R.id.getHintButton).setEnabled(false);
            // Map taps are removed so a marker cannot be placed after time runs out.
            gmap.setOnMapClickListener(null);

            // Numbered with the round that timed out, before the increment below.
            GameRoundResult gameRoundResult = new GameRoundResult(geoQuizViewModel.getGameRound());
            gameRoundResult.setActualLat(geoQuizViewModel.getCurrentLatLng().latitude);
            gameRoundResult.setActualLng(geoQuizViewModel.getCurrentLatLng().longitude);
            gameRoundResult.setGuessedLat(360);
            gameRoundResult.setGuessedLng(360);
            gameRoundResult.setDistance(Integer.MAX_VALUE);
            gameRoundResult.setHintsUsed(geoQuizViewModel.getHintsUsed());
            gameRoundResult.setScore(0);
            gameRoundResult.setOrgLatLng(geoQuizViewModel.getOrgLatLng());
            gameRoundResult.setOrgPanoId(geoQuizViewModel.getOrgPanoId());
            geoQuizViewModel.storeGameRoundResult(geoQuizViewModel.getGameRound(), gameRoundResult);
            // Runden inkrementieren
            if (geoQuizViewModel.getGameRound() <= 5) {
                // The same cap as in makeGuess: the counter stops at 6.
                geoQuizViewModel.incrementGameRound();
            }

            geoQuizViewModel.setHintsUsed(0);


            if (geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_MAPILLARY_V4) {
                gameRoundResult.setSeqId(geoQuizViewModel.getOrgSequenceId());
            } else {
                gameRoundResult.setSeqId(null);
            }

            ((TextView) view.findViewById(R.id.resultDistance)).setText(getString(R.string.global_guess_result_time_over));
            ((TextView) view.findViewById(R.id.resultScore)).setText(GeneralHelper.fromHtml(getString(R.string.global_guess_result_score).replace("[[SCORE]]", "0")));

            // Already incremented, so this round's opponent data is at round - 2, as in makeGuess.
            if (geoQuizViewModel.isMultiplayer()) {
                view.findViewById(R.id.resultOpponent).setVisibility(View.VISIBLE);
                String textResultOpponent = getString(R.string.global_guess_result_opponent)
                        .replace("[[SCORE]]", geoQuizViewModel.getGameSettings().getOpponentScore().get(geoQuizViewModel.getGameRound() - 2) + "")
                        .replace("[[OPPONENT]]", geoQuizViewModel.getGameSettings().getOpponentName())
                        .replace("[[DISTANCE]]", GeneralHelper.getFormattedDistance(geoQuizViewModel.getGameSettings().getOpponentDistance().get(geoQuizViewModel.getGameRound() - 2)));
                ((TextView) view.findViewById(R.id.resultOpponent)).setText(GeneralHelper.fromHtml(textResultOpponent));
            } else {
                view.findViewById(R.id.resultOpponent).setVisibility(View.GONE);
            }

            ((ProgressBar) view.findViewById(R.id.resultScoreProgressBar)).setMax(10000);
            ((ProgressBar) view.findViewById(R.id.resultScoreProgressBar)).setProgress(0);


            // The same animated swap from guess controls to result panel as after a guess.
            ChangeBounds transition = new ChangeBounds();
            transition.setStartDelay(300);
            transition.setInterpolator(new AnticipateOvershootInterpolator());
            transition.setDuration(1000L);
            TransitionManager.beginDelayedTransition(view.findViewById(R.id.bottomSheetLinearLayout), transition);

            ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.guessResultContainer).getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.findViewById(R.id.guessResultContainer).setLayoutParams(layoutParams);

            ViewGroup.LayoutParams layoutParamsMakeGuess = view.findViewById(R.id.makeGuessContainer).getLayoutParams();
            layoutParamsMakeGuess.height = 0;
            view.findViewById(R.id.makeGuessContainer).setLayoutParams(layoutParamsMakeGuess);
        }

    }

    /**
     * An outer ring that almost covers the globe, inset 0.01 degrees from the poles and the
     * antimeridian. It has midpoints every 90 degrees of longitude and on the equator, and it ends
     * on its starting point. The double-brace form builds an anonymous ArrayList subclass.
     */
    protected static List<LatLng> createOuterBounds() {
        return new ArrayList<LatLng>() {{
            add(new LatLng(90 - 0.01f, -180 + 0.01f));
            add(new LatLng(0.0, -180 + 0.01f));
            add(new LatLng(-90 + 0.01f, -180 + 0.01f));
            add(new LatLng(-90 + 0.01f, 0));
            add(new LatLng(-90 + 0.01f, 180 - 0.01f));
            add(new LatLng(0.0, 180 - 0.01f));
            add(new LatLng(90 - 0.01f, 180 - 0.01f));
            add(new LatLng(90 - 0.01f, 0.0));
            add(new LatLng(90 - 0.01f, -180 + 0.01f));
        }};
    }

    /**
     * Create the "hole" in the polygons.
     * <p>
     * We're assuming the earth is a sphere here, which is only approximately true.
     *
     * @param center the center of the circular hole.
     * @param radius the radius of the circular hole, in kilometers.
     */
    protected static Iterable<LatLng> createHole(LatLng center, int radius) {
        // Worked example: a radius of 1500 km gives 1500 / 6371 = 0.2354 rad, about 13.49 degrees
        // of latitude.
        final float EARTH_RADIUS = 6371.0f; // km
        double radLat = Math.toRadians(center.latitude);

        // Angular distance in degrees on the globe's surface.
        double distToEdge = Math.toDegrees(radius / EARTH_RADIUS);
        // Longitude degrees are stretched by 1 / cos(latitude): at 60 degrees, cos is 0.5, so the
        // 13.49 above becomes about 26.98. Close to the poles the stretch grows very large.
        double distToEdgeLon = distToEdge / Math.cos(radLat); // Corrected for latitude.

        // Fifty points approximate the circle. The ring does not repeat its first point.
        List<LatLng> outline = new ArrayList<>(50);
        for (int i = 0; i < 50; i++) {
            // Bearing in radians because cos/sin functions assume that.
            double brng = i * (2 * Math.PI / 50);
            double pointLat = center.latitude + distToEdge * Math.sin(brng);
            double pointLon = center.longitude + distToEdgeLon * Math.cos(brng);

            outline.add(new LatLng(pointLat, pointLon));
        }
        return outline;
    }

    /**
     * Grey translucent fill over the whole world with the circular hole cut out and no outline, so
     * only the hint area stays clear.
     */
    protected static PolygonOptions createPolygonWithCircle(Context context, LatLng center, int radius) {
        return new PolygonOptions()
                .fillColor(ContextCompat.getColor(context, R.color.grey_500_transparent))
                .addAll(createOuterBounds())
                .addHole(createHole(center, radius))
                .strokeWidth(0f);
    }

    /**
     * Builds the remote-config key for the round just finished from a template: every "x" becomes
     * "n" for later games or "1" for the first game, and "_y" becomes "_" plus round - 1. In a
     * second game with the counter at 3, the key names the "n" game and round 2.
     */
    protected void showAdBetweenRounds(boolean finishGame) {
        String abTestAdRounds = getString(R.string.remote_config_admob_game_x_after_round_y_type);
        String yAfterRound = "" + (geoQuizViewModel.getGameRound() - 1);
        abTestAdRounds = abTestAdRounds.replace("x", gamesPlayedInThisInstance > 1 ? "n" : "1").replace("_y", ("_" + yAfterRound));
        String groupName = mFirebaseRemoteConfig.getString(abTestAdRounds);

        if ("rewarded".equals(groupName)) {
            showInterstitial(finishGame);
        } else {
            showInterstitial(finishGame);
        }
    }

    /**
     * Sets up the map inside the bottom sheet and the sheet itself. The map is configured
     * asynchronously in onMapReady, while the sheet, the toggle button and the Mapillary
     * visibility hook are wired at once.
     */
    protected void initBottomSheet() {
        LinearLayout bottomSheetLayout = view.findViewById(R.id.bottom_sheet);
        mapView = view.findViewById(R.id.mapView);


        // The map view gets onCreate with no saved state and is resumed inside onMapReady. The
        // MapView lifecycle is driven here rather than from the fragment's own callbacks.
        mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {


            @Override
            public void onMapReady(GoogleMap googleMap) {
                gmap = googleMap;
                // Frames the region that matches the game's location filter.
                GeneralHelper.moveMap(gmap, geoQuizViewModel.getGameSettings().getLocationFilter());
                gmap.setOnMapClickListener(AbstractGameFragment.this);
                gmap.setIndoorEnabled(false);
                gmap.setTrafficEnabled(false);

                UiSettings uiSettings = googleMap.getUiSettings();
                // Rotation, tilt, compass and the map toolbar are turned off, so the guess map
                // stays flat and north-up.
                uiSettings.setRotateGesturesEnabled(false);
                uiSettings.setMyLocationButtonEnabled(true);
                uiSettings.setCompassEnabled(false);
                uiSettings.setTiltGesturesEnabled(false);
                uiSettings.setMapToolbarEnabled(false);

                // Without location names, a bundled raw style is applied; with names, the default
                // style is used.
                if (!geoQuizViewModel.getGameSettings().isShowLocationNames()) {
                    gmap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));
                } else {
                    gmap.setMapStyle(null);
                }

                // Returning true consumes marker taps, so the Maps default of opening an info
                // window and centring the marker does not happen.
                gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return true;
                    }
                });

                mapView.onResume();
            }
        });
        // Half-expanded uses 50% of the height. The sheet starts collapsed.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheetBehavior.setHalfExpandedRatio(0.5f);

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);


        ExtendedFloatingActionButton fab = view.findViewById(R.id.mapButton);
        // Toggles only between collapsed and expanded. Any other state, such as half-expanded,
        // collapses the sheet.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BottomSheetBehavior.STATE_COLLAPSED == bottomSheetBehavior.getState()) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // On Mapillary screens, the webview is hidden while the map sheet is fully expanded and
        // shown again in other states unless a transition is running.
        if (Constants.VIEW_MAPILLARY.equals(view.getTag())) {
            bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        view.findViewById(R.id.webview).setVisibility(View.GONE);
                    } else {
                        if (!transitionInProgress) {
                            view.findViewById(R.id.webview).setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }
    }

    /**
     * Subclass hook called once from onCreateView, after the shared buttons are wired.
     */
    protected abstract void initMenu();

    /**
     * Called by startNewRound for street-view and Mapillary screens, with the panorama field.
     */
    protected abstract void setPanoramaPosition(StreetViewPanorama panorama);

    /**
     * Does nothing in this class.
     */
    public void showGenericError() {

    }

    /**
     * score = 10000 - (5000 - difficulty * 1000) * ln((distance + 299.9) / 300), minus 2000 per
     * hint, then clamped to 0..10000, the progress bar's maximum. Worked example: difficulty 2 and
     * distance 1000 give 3000 * ln(4.333) = 3000 * 1.4663 = 4398.8, and 10000 - 4398.8 = 5601.2,
     * truncated to 5601; one hint makes it 3601. At difficulty 5 the factor is 0, so every
     * distance scores 10000 before hints. A distance below 0.1 makes the logarithm negative, and
     * the clamp then brings the result back to 10000.
     */
    protected int calculateScore(double distance) {
        int score = (int)(10000.0 - (5000.0 - (geoQuizViewModel.getGameSettings().getDifficulty()*1000.0d)) * Math.log((distance + 299.9) / 300.0));

        if (geoQuizViewModel.getHintsUsed() > 0) {
            score = score - (geoQuizViewModel.getHintsUsed() * 2000);
        }

        // Punkte zwischen Minimum und Maximum begrenzen
        if (score > 10000) {
            score = 10000;
        }

        if (score < 0) {
            score = 0;
        }

        return score;
    }

    /**
     * Resets the board for the round the counter now names. It clears the map, including markers,
     * lines and hint polygons, drops the guess marker, collapses the result panel to height 0,
     * reopens the guess row, and enables the hint button only when a rewarded ad is held. The
     * timer is reset but not started here.
     */
    protected void startNewRound() {
        Log.i(TAG, "startNewRound()");
        ((TextView) view.findViewById(R.id.headerRoundCounter)).setText(((geoQuizViewModel.getGameRound())) + " / " + geoQuizViewModel.getMaxGameRounds());
        resetTimer();

        // Mapillary screens hide the webview first. Both panorama types then get a new position
        // and show the loading container.
        if (Constants.VIEW_STREETVIEW.equals(view.getTag())) {
            setPanoramaPosition(panorama);
            showProgressBar();
        } else if (Constants.VIEW_MAPILLARY.equals(view.getTag())) {
            view.findViewById(R.id.webview).setVisibility(View.INVISIBLE);
            setPanoramaPosition(panorama);
            showProgressBar();
        }

        if (gmap != null) {
            // Clearing the map also deletes the marker object, so the field is set to null below
            // and createMarker does not try to remove it again.
            gmap.clear();
            GeneralHelper.moveMap(gmap, geoQuizViewModel.getGameSettings().getLocationFilter());
            // Restores the tap listener that makeGuess or timeIsUp removed.
            gmap.setOnMapClickListener(this);
        }

        marker = null;
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.guessResultContainer).getLayoutParams();
        layoutParams.height = 0;
        view.findViewById(R.id.guessResultContainer).setLayoutParams(layoutParams);

        // Stays disabled until a tap places a marker through createMarker.
        view.findViewById(R.id.makeGuessButton).setEnabled(false);
        if (mRewardedHintAd != null) {
            view.findViewById(R.id.getHintButton).setEnabled(true);
        } else {
            view.findViewById(R.id.getHintButton).setEnabled(false);
        }

        ViewGroup.LayoutParams layoutParamsMakeGuess = view.findViewById(R.id.makeGuessContainer).getLayoutParams();
        layoutParamsMakeGuess.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.findViewById(R.id.makeGuessContainer).setLayoutParams(layoutParamsMakeGuess);


        // From the last round on, the next-round button reads "finish". refreshView sets the label
        // back for a new game.
        if (geoQuizViewModel.getGameRound() >= geoQuizViewModel.getMaxGameRounds()) {
            ((Button) view.findViewById(R.id.nextRoundButton)).setText(R.string.global_finish_game);
        }

    }

    /**
     * Submits scores, reports the game result and handles achievements, then navigates to the
     * results screen. The leaderboard steps need a signed-in account, and the result report is
     * sent whether or not one exists.
     */
    private void finishGame() {
        if (GoogleSignIn.getLastSignedInAccount(getContext()) != null) {

            // Free games go to the best-game leaderboard with this game's total.
            if (geoQuizViewModel.getGameSettings().getCurrentChallengeGroup() == null) {
                Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()))
                        .submitScore(getString(R.string.leaderboard_best_game), geoQuizViewModel.getTotalScore());
            } else if (geoQuizViewModel.getGameSettings().getCurrentChallengeGroup().isCurrentTheLastChallenge()) {

                // Only the last challenge of a group reaches this branch. The season leaderboard
                // is found by resource name built from the group id, and it receives the group's
                // stored total plus this game's total.
                int leaderboardId = getResources().getIdentifier(
                        "leaderboard_challenges_season_" + geoQuizViewModel.getGameSettings().getCurrentChallengeGroup().getId(),
                        "string", getContext().getPackageName());

                Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()))
                        .submitScore(getString(leaderboardId), geoQuizViewModel.getGameSettings().getCurrentChallengeGroup().getTotalScore() + geoQuizViewModel.getTotalScore());

                GamesClient gamesClient = Games.getGamesClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()));
                gamesClient.setViewForPopups(view.findViewById(R.id.gps_popup));
                gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

                AchievementManager.handleChallengeSeasonAchievements(
                        getContext(),
                        Games.getAchievementsClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext())),
                        geoQuizViewModel);
            }
        }


        // Sent before the achievements and the navigation, whether or not the player is signed in.
        GeneralHelper.reportGameResult(getContext(), geoQuizViewModel, gamesPlayedInThisInstance, mFirebaseRemoteConfig);


        if (GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
            GamesClient gamesClient = Games.getGamesClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()));

            gamesClient.setViewForPopups(view.findViewById(R.id.gps_popup));
            gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            AchievementManager.finishGame(
                    getContext(),
                    Games.getAchievementsClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext())),
                    geoQuizViewModel);
        } else {
            Log.i(TAG, "Not logged in, no achievements");
        }

        // Navigating away ends this screen for the finished game.
        Navigation.findNavController(view).navigate(R.id.gameResultFragment);
    }

}
