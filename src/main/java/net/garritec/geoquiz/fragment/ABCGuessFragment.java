/*
 * Runs a multi-round map guessing game: each round shows a place's name and its rank figure
 * labelled as inhabitants, the player taps the map to set a guess marker and confirms it, or a
 * countdown ends the round with no points. Round state lives in the activity-scoped
 * GeoQuizViewModel: target coordinates, hints used, per-round results, total score and the round
 * counter. The fragment keeps the map, the guess marker, the timer, the current place and the
 * loaded ads. Control runs startNewRound, then map taps through onMapClick and createMarker, then
 * makeGuess or timeIsUp, which store a GameRoundResult and advance the counter. The next-round
 * button then goes through checkAndShowInterstitial, which may show an ad before startNewRound or
 * finishGame. Rewarded ads unlock two hints, a shaded map with a circular window and the target
 * country's flag, and each lowers the round score.
 */
package net.garritec.geoquiz.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProviders;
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
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.database.Place;
import net.garritec.geoquiz.helper.AchievementManager;
import net.garritec.geoquiz.helper.Constants;
import net.garritec.geoquiz.helper.EnergyHelper;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.helper.RandomPlaceGenerator;
import net.garritec.geoquiz.helper.SharedPrefUtils;
import net.garritec.geoquiz.model.GameRoundResult;
import net.garritec.geoquiz.model.GameSettings;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

/**
 * The fragment is itself the map click listener: it is attached when the map becomes ready and
 * again at each new round, and detached once a round is answered or times out, so the guess cannot
 * move after that.
 */
public class ABCGuessFragment extends BaseFragment implements GoogleMap.OnMapClickListener {
    /**
     * Class.toString() yields "class " followed by the fully qualified name, so log lines carry a
     * tag of the form "Game-class net.garritec...".
     */
    private static String TAG = "Game-" + ABCGuessFragment.class.toString();
    /**
     * Null until the getMapAsync callback runs; timeIsUp and startNewRound check for null, while
     * makeGuess, createMarker and showHint assume the map is ready.
     */
    private GoogleMap gmap;
    /**
     * The player's current guess, null at the start of each round; makeGuess reads its position,
     * which is safe only because the guess button is enabled solely by createMarker.
     */
    private Marker marker;
    private View view;
    /**
     * Holds the last value produced by createRandomLocation.
     */
    private LatLng tempLocation;
    /**
     * The single running countdown; every start and stop path cancels the previous instance first
     * so two timers never tick into the same header.
     */
    private CountDownTimer timer;
    /**
     * Scoped to the activity, so the round counter, results, hints and total score outlive this
     * fragment's view and can be read by other fragments of the same activity.
     */
    private GeoQuizViewModel geoQuizViewModel;
    /**
     * Target of the current round; its geoname id is what hasPlaceAlreadyBeenAsked matches against
     * stored results.
     */
    private Place place;

    protected FirebaseRemoteConfig mFirebaseRemoteConfig;

    private MapView mapView;

    /**
     * Null until a load succeeds and again after a load fails; showInterstitial treats null as "no
     * ad" and continues the game straight away.
     */
    private InterstitialAd mInterstitialBetweenRoundsAd;
    /**
     * Null when no rewarded ad is ready; the hint buttons are enabled or disabled to follow this
     * field.
     */
    private RewardedAd mRewardedHintAd;
    /**
     * Selects between the remote-config ad slots for the first game (value 1) and later games
     * (values above 1).
     */
    private int gamesPlayedInThisInstance;


    public static ABCGuessFragment newInstance() {
        return new ABCGuessFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps place, timer and ad fields across activity recreation; the
        // restore branch at the end of onCreateView depends on place still being set.
        setRetainInstance(true);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        gamesPlayedInThisInstance =1;
        // ViewModelProviders.of(getActivity()) ties the ViewModel to the activity, not to this
        // fragment, so game progress is not lost when the fragment is recreated.
        geoQuizViewModel = ViewModelProviders.of(getActivity()).get(GeoQuizViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view field is reassigned on each onCreateView, and every callback reads the field,
        // so timer ticks and ad callbacks always act on the newest view.
        view = inflater.inflate(R.layout.main_fragment_abc, container, false);

        // Ad loading starts only after the Mobile Ads SDK reports initialization complete; until
        // then the hint buttons stay as startNewRound left them.
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Logs each mediation adapter's status for diagnosis; nothing here affects game
                // flow.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d("MyApp", String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }
                // Start loading ads here...

                initInterstitialAds(GeneralHelper.getFinalAdId(getContext(),"admob_unit_id_interstitial_geoguess_between_rounds"));
                initRewardedHintVideoAd(GeneralHelper.getFinalAdId(getContext(),"admob_unit_id_rewarded_geoguess_game_hint"));
            }
        });

        gamesPlayedInThisInstance =1;


        mapView = view.findViewById(R.id.mapView);
        // The MapView needs its lifecycle forwarded by hand; passing null restores no saved map
        // state, so the camera is positioned again by moveMap once the map is ready.
        mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                gmap = googleMap;
                // Positions the camera for the game's location filter, the same call startNewRound
                // makes after clearing the map.
                GeneralHelper.moveMap(gmap, geoQuizViewModel.getGameSettings().getLocationFilter());
                gmap.setOnMapClickListener(ABCGuessFragment.this);
                gmap.setIndoorEnabled(false);
                gmap.setTrafficEnabled(false);

                UiSettings uiSettings = googleMap.getUiSettings();
                uiSettings.setRotateGesturesEnabled(false);
                uiSettings.setMyLocationButtonEnabled(true);
                uiSettings.setCompassEnabled(false);
                uiSettings.setTiltGesturesEnabled(false);
                uiSettings.setMapToolbarEnabled(false);

                gmap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));

                // Returning true consumes marker taps, which suppresses the map's default reaction
                // of centering on the marker and opening its info window.
                gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return true;
                    }
                });
                // The map view is resumed here, inside the ready callback, once the map and its
                // listeners are configured.
                mapView.onResume();
            }
        });

        // This first timer is replaced almost at once when refreshView calls startNewRound; on the
        // restore path it is the only start, so a restored round restarts from the full time
        // limit.
        startTimer();

        mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), "ABCGuessFragment");
        mFirebaseAnalytics.logEvent("abcguess_new_instance", new Bundle());

        ((TextView) view.findViewById(R.id.headerRoundCounter)).setText(geoQuizViewModel.getGameRound() + " / " + geoQuizViewModel.getMaxGameRounds());

        // The guess button is enabled only by createMarker, which guarantees makeGuess finds a
        // non-null marker.
        view.findViewById(R.id.makeGuessButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeGuess();
            }
        });

        view.findViewById(R.id.nextRoundButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // makeGuess and timeIsUp have already advanced the counter, so a value above the
                // maximum means the last round was answered; e.g. with a maximum of 5, answering
                // round 5 moves the counter to 6 and this branch finishes the game.
                if (geoQuizViewModel.getGameRound() > geoQuizViewModel.getMaxGameRounds()) {
                    Bundle p = new Bundle();
                    p.putString(FirebaseAnalytics.Param.ITEM_ID, "ABCGuessToGameResultsLink");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_END, p);
                    checkAndShowInterstitial(true);
                } else {
                    // Show next round
                    Bundle p = new Bundle();
                    p.putString(FirebaseAnalytics.Param.ITEM_ID, "ABCGuessNextRoundLink");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, p);
                    checkAndShowInterstitial(false);
                }
            }
        });

        // Area hint, paid for by a rewarded ad.
        view.findViewById(R.id.getHintButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getHint();
            }
        });

        // Flag hint, also paid for by a rewarded ad.
        view.findViewById(R.id.getHint2Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getHintRevealFlag();
            }
        });

        // A saved state without a place means no round was ever started in this instance, so a
        // fresh game view is built.
        if (savedInstanceState == null || place == null) {
            refreshView();
        } else {
            // A view recreated mid-game, e.g. on rotation, keeps the round's place and the score.
            // A round already answered goes on as its next button does.
            if (hasPlaceAlreadyBeenAsked(place)) {
                // Posting delays the click until after onCreateView has returned, so the
                // next-round handler runs against the finished view.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.findViewById(R.id.nextRoundButton).performClick();
                    }
                });
            }
            ((TextView) view.findViewById(R.id.abcPlacesName)).setText(place.getPlaceName());
            ((TextView) view.findViewById(R.id.abcPlacesDetails)).setText(NumberFormat.getInstance(GeneralHelper.getCurrentLocale(getContext())).format(place.getRank()) + " " + getString(R.string.text_inhabitants));
            ((TextView) view.findViewById(R.id.headerScoreCounter)).setText("" + geoQuizViewModel.getTotalScore());
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The timer's ticks and its end write into this view and the round, so it is stopped
        // with the view, as is the map.
        if(timer!=null) {
            timer.cancel();
        }
        mapView.onDestroy();
    }

    /**
     * Confirms the current guess: it stops the timer, draws the target, the guess and optionally
     * the opponent with connecting lines, scores the distance, stores the round result, advances
     * the counter and swaps the bottom sheet from the guess controls to the result panel.
     */
    private void makeGuess() {
        if(timer!=null) {
            timer.cancel();
        }
        // Marker for the true target; it is tinted with the accent colour to set it apart from the
        // guess marker, which uses the primary colour.
        MarkerOptions actualLocation = new MarkerOptions()
                .position(geoQuizViewModel.getCurrentLatLng())
                .anchor(0.5f, 0.9f)
                .title("");

        // Input is frozen so the guess and its score cannot change after confirmation;
        // startNewRound restores the map listener.
        view.findViewById(R.id.makeGuessButton).setEnabled(false);
        gmap.setOnMapClickListener(null);
        view.findViewById(R.id.getHintButton).setEnabled(false);

        actualLocation.icon(vectorToBitmap(R.drawable.icon_location_svg, getResources().getColor(R.color.colorAccent, null)));

        Marker actualMarker = gmap.addMarker(actualLocation);

        List<LatLng> points = new ArrayList<>();
        PolylineOptions polyLine = new PolylineOptions();

        // The black line runs from the guess to the target; its geodesic flag draws it along the
        // great circle rather than as a straight line on the projection.
        points.add(marker.getPosition());
        points.add(actualMarker.getPosition());

        polyLine.width(7);
        polyLine.geodesic(true);
        polyLine.color(getResources().getColor(R.color.black));
        polyLine.addAll(points);
        gmap.addPolyline(polyLine).setGeodesic(true);

        // Opponent lists are 0-based per round, so index getGameRound()-1 is the current round.
        // This must be read before incrementGameRound further down. The opponent marker is drawn
        // only when the opponent's distance for this round is under 50000, and only then does the
        // camera below include it.
        if(geoQuizViewModel.isMultiplayer() && geoQuizViewModel.getGameSettings().getOpponentDistance().get(geoQuizViewModel.getGameRound()-1) < 50000) {
            MarkerOptions opponentLocation = new MarkerOptions()
                    .position(geoQuizViewModel.getGameSettings().getOpponentLatLng().get(geoQuizViewModel.getGameRound()-1))
                    .anchor(0.5f, 0.9f)
                    .title("x");
            opponentLocation.icon(vectorToBitmap(R.drawable.icon_location_svg, getResources().getColor(R.color.yellow_900, null)));

            Marker opponentMarker = gmap.addMarker(opponentLocation);

            List<LatLng> opponentPoints = new ArrayList<>();
            PolylineOptions opponentPolyLine = new PolylineOptions();

            opponentPoints.add(actualMarker.getPosition());
            opponentPoints.add(opponentMarker.getPosition());

            opponentPolyLine.width(7);
            opponentPolyLine.geodesic(true);
            opponentPolyLine.color(getResources().getColor(R.color.grey_60));
            opponentPolyLine.addAll(opponentPoints);
            gmap.addPolyline(opponentPolyLine).setGeodesic(true);
        }

        // Calculate and zoom to the new fit bounds
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The camera bounds contain at least the guess and the target, so both stay visible after
        // the animation.
        builder.include(marker.getPosition());
        builder.include(actualMarker.getPosition());
        if(geoQuizViewModel.isMultiplayer() && geoQuizViewModel.getGameSettings().getOpponentDistance().get(geoQuizViewModel.getGameRound()-1) < 50000) {
            builder.include(geoQuizViewModel.getGameSettings().getOpponentLatLng().get(geoQuizViewModel.getGameRound()-1));
        }

        // This variant fits the bounds into a 500 by 500 pixel area with 25 pixels of padding
        // instead of using the map view's own size.
        gmap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 500, 500, 25));

        // Distance between the guess and the target, used for the score, the stored result and the
        // displayed text.
        double distance = GeneralHelper.calcDistance(
                marker.getPosition(),
                geoQuizViewModel.getCurrentLatLng());

        String distanceStr = GeneralHelper.getFormattedDistance(distance);

        // Read before the result is stored, so the score animation below runs from the earlier
        // total to the total read after storing.
        int oldScore = geoQuizViewModel.getTotalScore();
        // calculateScore reads the hint count and flag flag, so it must run before setHintsUsed(0)
        // below clears them.
        int incScore = calculateScore(distance);
        String incScoreStr = "" + incScore;

        GameRoundResult roundResult = new GameRoundResult(geoQuizViewModel.getGameRound());
        roundResult.setActualLat(geoQuizViewModel.getCurrentLatLng().latitude);
        roundResult.setActualLng(geoQuizViewModel.getCurrentLatLng().longitude);
        roundResult.setGuessedLat(marker.getPosition().latitude);
        roundResult.setGuessedLng(marker.getPosition().longitude);
        roundResult.setDistance(distance);
        // The stored hint count adds one for the flag hint; e.g. two area hints plus the flag are
        // recorded as 3.
        roundResult.setHintsUsed(geoQuizViewModel.getHintsUsed());
        if (geoQuizViewModel.isFlagHintUsed()){
            roundResult.setHintsUsed(roundResult.getHintsUsed()+1);
        }
        roundResult.setScore(incScore);
        roundResult.setOrgLatLng(geoQuizViewModel.getOrgLatLng());
        roundResult.setOrgPanoId(geoQuizViewModel.getOrgPanoId());

        // Stored under the round number as it is before incrementGameRound, which is the key the
        // results screen and hasPlaceAlreadyBeenAsked iterate over.
        geoQuizViewModel.storeGameRoundResult(geoQuizViewModel.getGameRound() ,roundResult);

        // Only counter values 1 to 5 are advanced: answering round 5 yields 6, and a value of 6 or
        // more stays put.
        if(geoQuizViewModel.getGameRound() <= 5) {
            geoQuizViewModel.incrementGameRound();
        }
        // Resets area hints for the next round; the flag hint flag is reset by startNewRound
        // instead.
        geoQuizViewModel.setHintsUsed(0);

        // Only keep the sequence id for quality setting 3
        if(geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_MAPILLARY_V4) {
            roundResult.setSeqId(geoQuizViewModel.getOrgSequenceId());
        } else {
            roundResult.setSeqId(null);
        }

        // Play Games popups and achievements are only handled when a Google account is signed in.
        if (GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
            // Show Play Games popups in the dedicated view.
            GamesClient gamesClient = Games.getGamesClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()));
            gamesClient.setViewForPopups(view.findViewById(R.id.gps_popup));
            gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            AchievementManager.finishRound(getContext(), Games.getAchievementsClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext())), geoQuizViewModel);
        } else {
            Log.i(TAG, "Not logged in, no achievements");
        }

        // Counts the header score up from the old total to the new one over 1.5 seconds.
        startCountAnimation(view.findViewById(R.id.headerScoreCounter), oldScore, geoQuizViewModel.getTotalScore());

        ((TextView) view.findViewById(R.id.resultDistance)).setText(GeneralHelper.fromHtml(getString(R.string.global_guess_result_offset).replace("[[DISTANCE]]", distanceStr)));
        ((TextView) view.findViewById(R.id.resultScore)).setText(GeneralHelper.fromHtml(getString(R.string.global_guess_result_score).replace("[[SCORE]]", incScoreStr)));
        // The counter was advanced above, so for rounds 1 to 5 index getGameRound()-2 is the round
        // just answered; e.g. after answering round 3 the counter reads 4 and index 2 is read.
        if(geoQuizViewModel.isMultiplayer()) {
            view.findViewById(R.id.resultOpponent).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.resultOpponent)).setText(GeneralHelper.fromHtml(
                    getString(R.string.global_guess_result_opponent)
                            .replace("[[SCORE]]",  String.valueOf(geoQuizViewModel.getGameSettings().getOpponentScore().get(geoQuizViewModel.getGameRound()-2)))
                            .replace("[[OPPONENT]]", geoQuizViewModel.getGameSettings().getOpponentName())
                            .replace("[[DISTANCE]]",
                                    GeneralHelper.getFormattedDistance(geoQuizViewModel.getGameSettings().getOpponentDistance().get(geoQuizViewModel.getGameRound()-2))
                            )
            ));
        } else {
            view.findViewById(R.id.resultOpponent).setVisibility(View.GONE);
        }
        ((ProgressBar) view.findViewById(R.id.resultScoreProgressBar)).setMax(10000);
        ((ProgressBar) view.findViewById(R.id.resultScoreProgressBar)).setProgress(incScore);

        // Height changes below are animated: after a 300 ms delay and over 1000 ms the result
        // panel grows to wrap its content and the guess panel collapses to zero height,
        // overshooting slightly.
        ChangeBounds changeBounds = new ChangeBounds();
        changeBounds.setStartDelay(300);
        changeBounds.setInterpolator(new AnticipateOvershootInterpolator());
        changeBounds.setDuration(1000);
        TransitionManager.beginDelayedTransition(view.findViewById(R.id.bottomSheetLinearLayout), changeBounds);

        ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.guessResultContainer).getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.findViewById(R.id.guessResultContainer).setLayoutParams(layoutParams);

        layoutParams = view.findViewById(R.id.makeGuessContainer).getLayoutParams();
        layoutParams.height = 0;
        view.findViewById(R.id.makeGuessContainer).setLayoutParams(layoutParams);
    }

    /**
     * Maps a distance to 0..10000 points with a logarithmic fall-off, then deducts 2000 per area
     * hint and 2000 for the flag hint; e.g. difficulty 2 and distance 2700.5 give ln(3000/300) =
     * ln 10, about 2.3026, times 3000, about 6907.8, so 3092 after truncation; one area hint gives
     * 1092, and adding the flag gives -908, clamped to 0.
     */
    private int calculateScore(double distance) {

        // At distance 0.5 the log argument is exactly 1, giving the full 10000; smaller distances
        // give a slightly negative log and a value just above 10000 that the cap removes. A
        // difficulty of 5 or more makes the factor zero or negative, so every distance reaches the
        // cap before deductions.
        int score = (int)(10000.0 - (5000.0 - (geoQuizViewModel.getGameSettings().getDifficulty() * 1000.0))*Math.log((distance+299.5)/300.0));

        // Take the hints used back into account
        if(geoQuizViewModel.getHintsUsed() > 0) {
            score -= geoQuizViewModel.getHintsUsed() * 2000;
        }

        if(geoQuizViewModel.isFlagHintUsed()){
            score -= 2000;
        }

        // Clamp to the 0..10000 range that the progress bar and stored results expect.
        score = score>10000?10000:score;
        score = score<0?0:score;

        return score;
    }

    /**
     * Ends the round when the countdown finishes, recording a zero-score result with no guess and
     * showing the same result panel as makeGuess.
     */
    private void timeIsUp() {
        view.findViewById(R.id.makeGuessButton).setEnabled(false);
        view.findViewById(R.id.getHintButton).setEnabled(false);
        // The timer can finish before the map callback has run, so gmap may still be null here.
        if(gmap!=null) {
            gmap.setOnMapClickListener(null);
        }

        GameRoundResult roundResult = new GameRoundResult(geoQuizViewModel.getGameRound());

        // Without a target yet, the actual position is stored as 0,0.
        if(geoQuizViewModel.getCurrentLatLng() != null) {
            roundResult.setActualLat(geoQuizViewModel.getCurrentLatLng().latitude);
            roundResult.setActualLng(geoQuizViewModel.getCurrentLatLng().longitude);
        } else {
            roundResult.setActualLat(0.0);
            roundResult.setActualLng(0.0);
        }
        // Coordinates of 360 lie outside any valid latitude or longitude and, together with a
        // distance of Integer.MAX_VALUE, mark the result as having no guess.
        roundResult.setGuessedLat(360.0);
        roundResult.setGuessedLng(360.0);
        roundResult.setDistance(Integer.MAX_VALUE);
        roundResult.setHintsUsed(geoQuizViewModel.getHintsUsed());
        if (geoQuizViewModel.isFlagHintUsed()){
            roundResult.setHintsUsed(roundResult.getHintsUsed()+1);
        }
        roundResult.setScore(0);
        roundResult.setOrgLatLng(geoQuizViewModel.getOrgLatLng());
        roundResult.setOrgPanoId(geoQuizViewModel.getOrgPanoId());

        geoQuizViewModel.storeGameRoundResult(geoQuizViewModel.getGameRound() ,roundResult);

        // Same counter rule as in makeGuess: only values 1 to 5 are advanced.
        if(geoQuizViewModel.getGameRound() <= 5) {
            geoQuizViewModel.incrementGameRound();
        }
        geoQuizViewModel.setHintsUsed(0);

        // Only keep the sequence id for quality setting 3
        if(geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_MAPILLARY_V4) {
            roundResult.setSeqId(geoQuizViewModel.getOrgSequenceId());
        } else {
            roundResult.setSeqId(null);
        }


        ((TextView) view.findViewById(R.id.resultDistance)).setText(getString(R.string.global_guess_result_time_over));
        ((TextView) view.findViewById(R.id.resultScore)).setText(GeneralHelper.fromHtml(getString(R.string.global_guess_result_score).replace("[[SCORE]]", "0")));
        // As in makeGuess, the counter has already been advanced, so index getGameRound()-2 is the
        // round that just timed out.
        if(geoQuizViewModel.isMultiplayer()) {
            view.findViewById(R.id.resultOpponent).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.resultOpponent)).setText(GeneralHelper.fromHtml(
                    getString(R.string.global_guess_result_opponent)
                            .replace("[[SCORE]]",  String.valueOf(geoQuizViewModel.getGameSettings().getOpponentScore().get(geoQuizViewModel.getGameRound()-2)))
                            .replace("[[OPPONENT]]", geoQuizViewModel.getGameSettings().getOpponentName())
                            .replace("[[DISTANCE]]",
                                    GeneralHelper.getFormattedDistance(geoQuizViewModel.getGameSettings().getOpponentDistance().get(geoQuizViewModel.getGameRound()-2))
                            )
            ));
        } else {
            view.findViewById(R.id.resultOpponent).setVisibility(View.GONE);
        }
        ((ProgressBar) view.findViewById(R.id.resultScoreProgressBar)).setMax(10000);
        ((ProgressBar) view.findViewById(R.id.resultScoreProgressBar)).setProgress(0);

        ChangeBounds changeBounds = new ChangeBounds();
        changeBounds.setStartDelay(300);
        changeBounds.setInterpolator(new AnticipateOvershootInterpolator());
        changeBounds.setDuration(1000);
        TransitionManager.beginDelayedTransition(view.findViewById(R.id.bottomSheetLinearLayout), changeBounds);

        ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.guessResultContainer).getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.findViewById(R.id.guessResultContainer).setLayoutParams(layoutParams);

        layoutParams = view.findViewById(R.id.makeGuessContainer).getLayoutParams();
        layoutParams.height = 0;
        view.findViewById(R.id.makeGuessContainer).setLayoutParams(layoutParams);

    }

    /**
     * Prepares the round given by the already-advanced counter: restarts the timer, picks the
     * target, resets the map and marker, and shows the guess controls again.
     */
    private void startNewRound() {
        Log.i(TAG, "startNewRound()");

        ((TextView) view.findViewById(R.id.headerRoundCounter)).setText(geoQuizViewModel.getGameRound() + " / " + geoQuizViewModel.getMaxGameRounds());

        // resetTimer cancels and repaints the header; startTimer then creates the new countdown.
        resetTimer();
        startTimer();

        ((ImageView)view.findViewById(R.id.flagImage)).setImageResource(android.R.color.transparent);

        if(geoQuizViewModel.isMultiplayer()) {
            // In multiplayer every round's target comes from predefined lists indexed by round
            // minus one, so both players get the same places; the stored id is then used to look
            // up the Place.
            geoQuizViewModel.setCurrentLatLng(geoQuizViewModel.getGameSettings().getPredefinedLatLng().get(geoQuizViewModel.getGameRound()-1));
            geoQuizViewModel.setOrgLatLng(geoQuizViewModel.getGameSettings().getPredefinedLatLng().get(geoQuizViewModel.getGameRound()-1));
            geoQuizViewModel.setOrgPanoId(geoQuizViewModel.getGameSettings().getPredefinedLocations().get(geoQuizViewModel.getGameRound()-1));
            geoQuizViewModel.setFlagHintUsed(false);

            this.place = RandomPlaceGenerator.getPlaceByGeonameId(getContext(), geoQuizViewModel.getOrgPanoId());
        } else {
            // Skip places that were already asked in this game
            this.place = RandomPlaceGenerator.getRandomPlace(getContext(), geoQuizViewModel.getGameSettings());
            while(hasPlaceAlreadyBeenAsked(place)) {
                this.place = RandomPlaceGenerator.getRandomPlace(getContext(), geoQuizViewModel.getGameSettings());
            }

            geoQuizViewModel.setCurrentLatLng(new LatLng(place.getLat(), place.getLng()));
            geoQuizViewModel.setOrgLatLng(new LatLng(place.getLat(), place.getLng()));
            geoQuizViewModel.setOrgPanoId(place.getGeonameId());
            geoQuizViewModel.setFlagHintUsed(false);
        }

        Locale locale = GeneralHelper.getCurrentLocale(getContext());

        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        // Grouping makes the figure locale-formatted with separators, e.g. 1234567 becomes
        // 1,234,567 in an English locale.
        numberFormat.setGroupingUsed(true);

        ((TextView) view.findViewById(R.id.abcPlacesName)).setText(place.getPlaceName());
        ((TextView) view.findViewById(R.id.abcPlacesDetails)).setText(numberFormat.format(place.getRank()) + " " + getString(R.string.text_inhabitants));

        if (gmap != null) {
            // Clearing removes the previous round's markers, lines and hint polygon before the
            // camera is reset and taps are accepted again.
            gmap.clear();
            GeneralHelper.moveMap(gmap, geoQuizViewModel.getGameSettings().getLocationFilter());
            gmap.setOnMapClickListener(ABCGuessFragment.this);
        }
        // The old Marker belonged to the cleared map; dropping the reference stops createMarker
        // from removing it again.
        marker = null;

        ChangeBounds changeBounds = new ChangeBounds();
        changeBounds.setStartDelay(300);
        changeBounds.setInterpolator(new AnticipateOvershootInterpolator());
        changeBounds.setDuration(1000);
        TransitionManager.beginDelayedTransition(view.findViewById(R.id.bottomSheetLinearLayout), changeBounds);

        ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.guessResultContainer).getLayoutParams();
        layoutParams.height = 0;
        view.findViewById(R.id.guessResultContainer).setLayoutParams(layoutParams);

        // Stays disabled until the first tap places a marker.
        view.findViewById(R.id.makeGuessButton).setEnabled(false);

        // Hint buttons follow whether a rewarded ad is loaded at this moment; a later onAdLoaded
        // can still enable them.
        if(mRewardedHintAd!=null) {
            view.findViewById(R.id.getHintButton).setEnabled(true);
            view.findViewById(R.id.getHint2Button).setEnabled(true);

        } else {
            view.findViewById(R.id.getHintButton).setEnabled(false);
            view.findViewById(R.id.getHint2Button).setEnabled(false);

        }

        layoutParams = view.findViewById(R.id.makeGuessContainer).getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.findViewById(R.id.makeGuessContainer).setLayoutParams(layoutParams);

        // Relabels the next button on the last round; e.g. with a maximum of 5 the label changes
        // when round 5 starts.
        if(geoQuizViewModel.getGameRound() >= geoQuizViewModel.getMaxGameRounds()) {
            ((Button)view.findViewById(R.id.nextRoundButton)).setText(R.string.global_finish_game);
        }

    }

    /**
     * Scans every stored result and matches the candidate's geoname id against each result's
     * orgPanoId; the candidate must not be null.
     */
    private boolean hasPlaceAlreadyBeenAsked(Place placeCandidate) {
        for (GameRoundResult roundResult : geoQuizViewModel.getGameRoundResults().values()) {
            if (placeCandidate.getGeonameId().equals(roundResult.getOrgPanoId())){
                return true;
            }
        }
        return false;
    }

    /**
     * Submits the score to the matching leaderboard, reports the game, handles achievements and
     * then navigates to the results screen.
     */
    private void finishGame() {
        if (GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
            // Without a challenge group the game total goes to the general best-game leaderboard.
            if (geoQuizViewModel.getGameSettings().getCurrentChallengeGroup() == null) {
                Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext())).submitScore(getString(R.string.leaderboard_best_game), geoQuizViewModel.getTotalScore());
            } else {
                if(geoQuizViewModel.getGameSettings().getCurrentChallengeGroup().isCurrentTheLastChallenge()){
                    // The season leaderboard's string resource is found by name, built from a
                    // fixed prefix and the challenge group id.
                    int leaderboardId = getResources().getIdentifier("leaderboard_challenges_season_" + geoQuizViewModel.getGameSettings().getCurrentChallengeGroup().getId(), "string", getContext().getPackageName());
                    Games.getLeaderboardsClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext())).submitScore(
                            getString(leaderboardId),
                            geoQuizViewModel.getGameSettings().getCurrentChallengeGroup().getTotalScore() + geoQuizViewModel.getTotalScore());
                    // Show Play Games popups in the dedicated view.
                    GamesClient gamesClient = Games.getGamesClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()));
                    gamesClient.setViewForPopups(view.findViewById(R.id.gps_popup));
                    gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    AchievementManager.handleChallengeSeasonAchievements(getContext(), Games.getAchievementsClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext())), geoQuizViewModel);
                }
            }
        }

        // Reports the finished game using the game count and remote config.
        GeneralHelper.reportGameResult(getContext(), geoQuizViewModel,gamesPlayedInThisInstance, mFirebaseRemoteConfig);

        if (GoogleSignIn.getLastSignedInAccount(getContext()) != null) {
            // Show Play Games popups in the dedicated view.
            GamesClient gamesClient = Games.getGamesClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getContext()));
            gamesClient.setViewForPopups(view.findViewById(R.id.gps_popup));
            gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            AchievementManager.finishGame(getContext(), Games.getAchievementsClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext())), geoQuizViewModel);
        } else {
            Log.i(TAG, "Not logged in, no achievements");
        }

        // Navigation needs the fragment's current view to find its NavController.
        Navigation.findNavController(view).navigate(R.id.gameResultFragment);
    }

    @Override
    public void refreshView() {

        Log.i(TAG, "refreshView()");

        startNewRound();

        mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), "ABCGuessViewFragment");
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "ABCGuessNewLevel");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);

        ((TextView) view.findViewById(R.id.headerScoreCounter)).setText("0");
        ((TextView) view.findViewById(R.id.headerRoundCounter)).setText("1 / " + geoQuizViewModel.getMaxGameRounds());

        ((Button)view.findViewById(R.id.nextRoundButton)).setText(R.string.global_next_round);

    }

    /**
     * Animates the integer shown in the given TextView from start to end over 1500 ms, writing
     * each intermediate value as text.
     */
    private void startCountAnimation(TextView textView, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(1500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textView.setText(animation.getAnimatedValue().toString());
            }
        });

        animator.start();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Uses the navigation enter or exit animation for every fragment transaction, ignoring the
        // transit and nextAnim arguments.
        return AnimationUtils.loadAnimation(getActivity(), (enter ? R.anim.nav_default_enter_anim : R.anim.nav_default_exit_anim));
    }

    /**
     * Places the single guess marker at the given point, removing any previous one, and enables
     * the guess button so makeGuess can rely on a marker existing.
     */
    public void createMarker(LatLng latLngPoint) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLngPoint)
                .anchor(0.5f, 0.9f)
                .title("");

        view.findViewById(R.id.makeGuessButton).setEnabled(true);

        if (marker != null) {
            marker.remove();
        }
        markerOptions.icon(vectorToBitmap(R.drawable.icon_location_svg, getResources().getColor(R.color.colorPrimary, null)));
        marker = gmap.addMarker(markerOptions);
        // An empty tag is set on every guess marker.
        marker.setTag("");
    }

    /**
     * Decodes a drawable found by resource name and scales it to the given size; false disables
     * filtering, giving nearest-neighbour scaling.
     */
    public Bitmap resizeBitmap(String drawableName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    /**
     * Renders a drawable resource at its intrinsic size into an ARGB bitmap, tinted with the given
     * colour, for use as a marker icon.
     */
    private BitmapDescriptor vectorToBitmap(@DrawableRes int id, int tint) {
        Drawable vectorDrawable = ResourcesCompat.getDrawable(getResources(), id, null);
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds equal the bitmap's size, so the drawable fills the whole bitmap.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        DrawableCompat.setTint(vectorDrawable, tint);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps are ignored until the round has a target location, so no guess marker exists before
        // a target does.
        if (geoQuizViewModel.getCurrentLatLng() != null) {
            createMarker(latLng);
        }
    }

    /**
     * Asks RandomPlaceGenerator for a location under the current settings and keeps it in
     * tempLocation as well as returning it.
     */
    private LatLng createRandomLocation() {
        tempLocation = RandomPlaceGenerator.createRandomLocation(getContext(), geoQuizViewModel.getGameSettings());
        return tempLocation;
    }

    /**
     * Stops any running countdown and repaints the header with the full time limit in grey,
     * without starting a new timer.
     */
    private void resetTimer() {
        if(timer!=null) {
            timer.cancel();
        }
        ((TextView) view.findViewById(R.id.headerTimerCounter)).setText(GeneralHelper.getFormattedTimer(geoQuizViewModel.getGameSettings().getTimeLimit()));
        ((TextView) view.findViewById(R.id.headerTimerCounter)).setTextColor(ContextCompat.getColor(getContext(), R.color.grey_20));
    }

    private void startTimer() {
        if(timer!=null) {
            timer.cancel();
        }
        ((TextView) view.findViewById(R.id.headerTimerCounter)).setText(GeneralHelper.getFormattedTimer(geoQuizViewModel.getGameSettings().getTimeLimit()));
        ((TextView) view.findViewById(R.id.headerTimerCounter)).setTextColor(ContextCompat.getColor(getContext(), R.color.grey_20));

        // The limit is in seconds and the timer works in milliseconds; e.g. a limit of 90 runs
        // 90000 ms with a tick every 1000 ms.
        timer = new CountDownTimer(geoQuizViewModel.getGameSettings().getTimeLimit() * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                TextView timerView = view.findViewById(R.id.headerTimerCounter);
                if(timerView!=null) {
                    // Integer division truncates the remaining time, e.g. 29500 ms shows as 29
                    // seconds.
                    timerView.setText(GeneralHelper.getFormattedTimer((int) (millisUntilFinished / 1000)));
                    // From 30 seconds left the text turns red; the colour is only set back to grey
                    // by startTimer or resetTimer.
                    if(millisUntilFinished <= 30000) {
                        timerView.setTextColor(getContext().getColor(R.color.red));
                    }
                }
            }

            @Override
            public void onFinish() {
                // timeIsUp runs first and the header is then overwritten with the time-over text.
                timeIsUp();
                ((TextView) view.findViewById(R.id.headerTimerCounter)).setText("over");
            }
        }.start();
    }

    /**
     * Loads an interstitial asynchronously; the field only changes when a load callback fires, so
     * a call to showInterstitial before that sees the previous ad or null.
     */
    protected void initInterstitialAds(String adUnitId) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(getContext(), adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialBetweenRoundsAd reference will be null until
                        // an ad is loaded.
                        mInterstitialBetweenRoundsAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        Log.i(TAG, loadAdError.getMessage());
                        // Clearing the field makes showInterstitial continue the game without an
                        // ad.
                        mInterstitialBetweenRoundsAd = null;

                        Bundle p = new Bundle();
                        p.putString("source", loadAdError.getCode() + ": " + loadAdError.getMessage());
                        mFirebaseAnalytics.logEvent("ad_failed_to_load_interstitial", p);

                        Log.i(TAG, "Ad failed to load: " + loadAdError.getMessage());
                    }
                });
    }

    /**
     * Loads a rewarded ad shared by both hint buttons and, on success, enables whichever hints are
     * still allowed this round.
     */
    protected void initRewardedHintVideoAd(String adUnitId) {

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(getContext(), adUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {

                // Hint buttons are re-enabled only while area hints used stay under 5 in a round not
                // yet answered, and while the flag hint has not been used this round.
                mRewardedHintAd = ad;
                if(geoQuizViewModel.getHintsUsed() < Constants.HINT_MAX_AMOUNT_PER_ROUND && !hasPlaceAlreadyBeenAsked(place)) {
                    ((Button) view.findViewById(R.id.getHintButton)).setText(getString(R.string.global_get_hint));
                    view.findViewById(R.id.getHintButton).setEnabled(true);
                }
                if(!geoQuizViewModel.isFlagHintUsed()) {
                    view.findViewById(R.id.getHint2Button).setEnabled(true);
                    ((Button) view.findViewById(R.id.getHint2Button)).setText(getString(R.string.global_reveal_country));
                }

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                // With no ad both hint buttons are disabled and relabelled, because each hint
                // needs a rewarded ad.
                mRewardedHintAd = null;

                Bundle p = new Bundle();
                p.putString("source", loadAdError.getCode() + ": " + loadAdError.getMessage());
                mFirebaseAnalytics.logEvent("ad_failed_to_load_rewarded", p);

                Log.i(TAG, "Ad failed to load: " + loadAdError.getMessage());
                // Writes to the view only when one has been created.
                if(view!=null) {
                    view.findViewById(R.id.getHintButton).setEnabled(false);
                    view.findViewById(R.id.getHint2Button).setEnabled(false);
                    ((Button) view.findViewById(R.id.getHintButton)).setText(getString(R.string.global_no_hint));
                    ((Button) view.findViewById(R.id.getHint2Button)).setText(getString(R.string.global_no_hint));
                }
            }
        });

    }

    /**
     * Decides whether an interstitial is shown before moving on; every branch ends in either
     * finishGame or startNewRound, directly or through an ad callback.
     */
    private void checkAndShowInterstitial(boolean finishGame) {

        Log.i(TAG, "checkAndShowInterstitial: " + finishGame);

        // Pro users and challenge groups with an id above 1 never see interstitials.
        if(EnergyHelper.isProVersion(getContext()) || (geoQuizViewModel.getGameSettings().getCurrentChallengeGroup() != null && geoQuizViewModel.getGameSettings().getCurrentChallengeGroup().getId() > 1)) {
            if (finishGame) {
                finishGame();
            } else {
                startNewRound();
            }
        } else {
            // Ads must be enabled in remote config, and the slot for the round just completed must
            // not be "-". Because the counter was advanced, round value 2 means round 1 was
            // completed, so the slots cover rounds 1 to 4; e.g. in the first game with the counter
            // at 3, the game_1 after-round-2 key decides.
            if ("true".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_enabled))) && (
                    (gamesPlayedInThisInstance == 1 && geoQuizViewModel.getGameRound() == 2 && !"-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_1_after_round_1_type)))) ||
                    (gamesPlayedInThisInstance == 1 && geoQuizViewModel.getGameRound() == 3 && !"-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_1_after_round_2_type)))) ||
                    (gamesPlayedInThisInstance == 1 && geoQuizViewModel.getGameRound() == 4 && !"-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_1_after_round_3_type)))) ||
                    (gamesPlayedInThisInstance == 1 && geoQuizViewModel.getGameRound() == 5 && !"-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_1_after_round_4_type)))) ||
                    (gamesPlayedInThisInstance > 1 && geoQuizViewModel.getGameRound() == 2 && !"-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_n_after_round_1_type)))) ||
                    (gamesPlayedInThisInstance > 1 && geoQuizViewModel.getGameRound() == 3 && !"-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_n_after_round_2_type)))) ||
                    (gamesPlayedInThisInstance > 1 && geoQuizViewModel.getGameRound() == 4 && !"-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_n_after_round_3_type)))) ||
                        (gamesPlayedInThisInstance > 1 && geoQuizViewModel.getGameRound() == 5 && !"-".equals(mFirebaseRemoteConfig.getString(getString(R.string.remote_config_admob_game_n_after_round_4_type)))))) {

                // Check if dialog has already been shown, if so don't show it again
                if (SharedPrefUtils.getInt(getActivity(), getString(R.string.shared_pref_admob_user_dialog_shown)) == 0) {

                    // The flag is written before the dialog appears; the dialog cannot be
                    // cancelled, so the only way out is OK, which continues to the ad.
                    SharedPrefUtils.putInt(getActivity(), getString(R.string.shared_pref_admob_user_dialog_shown), 1);
                    new MaterialAlertDialogBuilder(getActivity())
                            .setTitle(getString(R.string.text_help_admob_dialog_title))
                            .setMessage(GeneralHelper.fromHtml(getString(R.string.text_help_admob_dialog_text)))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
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
                if (finishGame) {
                    finishGame();
                } else {
                    startNewRound();
                }
            }
        }

    }

    /**
     * Shows the loaded interstitial and continues the game from its callbacks, or continues at
     * once when no ad is loaded.
     */
    private void showInterstitial(boolean finishGame) {
        if(mInterstitialBetweenRoundsAd != null) {
            // The callback is installed before show() so dismissal and show failures can continue
            // the game.
            mInterstitialBetweenRoundsAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // A failed show still reloads an ad and moves the game on, so the player is
                    // never left stuck.
                    initInterstitialAds(GeneralHelper.getFinalAdId(getContext(),"admob_unit_id_interstitial_geoguess_between_rounds"));
                    if(finishGame){
                        finishGame();
                    } else {
                        startNewRound();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // The next interstitial starts loading as soon as this one is displayed; the
                    // game itself waits for dismissal.
                    initInterstitialAds(GeneralHelper.getFinalAdId(getContext(),"admob_unit_id_interstitial_geoguess_between_rounds"));
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // The game goes on once, when the ad is closed
                    initInterstitialAds(GeneralHelper.getFinalAdId(getContext(),"admob_unit_id_interstitial_geoguess_between_rounds"));
                    if(finishGame){
                        finishGame();
                    } else {
                        startNewRound();
                    }
                }
            });

            mInterstitialBetweenRoundsAd.show(getActivity());
        } else {
            // With no ad loaded the miss is logged under the same event as load failures and the
            // game continues immediately.
            Bundle p = new Bundle();
            p.putString("source", "null or not loaded");
            mFirebaseAnalytics.logEvent("ad_failed_to_load_interstitial", p);

            if (finishGame) {
                finishGame();
            } else {
                startNewRound();
            }
        }
    }

    /**
     * Shows the rewarded ad for the area hint; the hint itself is granted only from the reward
     * callback.
     */
    private void showRewardedHintAd() {

        if (mRewardedHintAd != null) {
            mRewardedHintAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdShowedFullScreenContent() {
                    // Both hint buttons stay disabled while the next ad loads; onAdLoaded
                    // re-enables them only within the per-round limits.
                    view.findViewById(R.id.getHintButton).setEnabled(false);
                    view.findViewById(R.id.getHint2Button).setEnabled(false);

                    initRewardedHintVideoAd(getString(R.string.admob_unit_id_rewarded_geoguess_game_hint));
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // A show failure only logs; the buttons keep their current state.
                    Bundle p = new Bundle();
                    p.putString("source", adError.getCode() + ": " + adError.getMessage());
                    mFirebaseAnalytics.logEvent("ad_failed_to_show_rewarded", p);

                    Log.i(TAG, "onRewardedAdFailedToShow()");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    view.findViewById(R.id.getHintButton).setEnabled(false);
                    view.findViewById(R.id.getHint2Button).setEnabled(false);

                    initRewardedHintVideoAd(getString(R.string.admob_unit_id_rewarded_geoguess_game_hint));
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }

            });

            // showHint runs only when the reward is earned, so closing the ad early grants
            // nothing.
            mRewardedHintAd.show(getActivity(), new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    showHint();
                }
            });

        } else {
            Log.i(TAG, "rewardedAd == null or not loaded");

            Bundle p = new Bundle();
            p.putString("source", "null or not loaded");
            mFirebaseAnalytics.logEvent("ad_failed_to_show_rewarded", p);
        }

    }

    /**
     * Same flow as showRewardedHintAd, but the reward reveals the country flag instead.
     */
    private void showRewardedHintAdRevealFlag() {

        if (mRewardedHintAd != null) {
            mRewardedHintAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdShowedFullScreenContent() {
                    view.findViewById(R.id.getHintButton).setEnabled(false);
                    view.findViewById(R.id.getHint2Button).setEnabled(false);

                    initRewardedHintVideoAd(getString(R.string.admob_unit_id_rewarded_geoguess_game_hint));
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Bundle p = new Bundle();
                    p.putString("source", adError.getCode() + ": " + adError.getMessage());
                    mFirebaseAnalytics.logEvent("ad_failed_to_show_rewarded", p);

                    Log.i(TAG, "onAdFailedToShowFullScreenContent()");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // The used ad is dropped on dismissal so mRewardedHintAd stays null until the
                    // reload succeeds.
                    mRewardedHintAd = null;
                    view.findViewById(R.id.getHintButton).setEnabled(false);
                    view.findViewById(R.id.getHint2Button).setEnabled(false);

                    initRewardedHintVideoAd(getString(R.string.admob_unit_id_rewarded_geoguess_game_hint));
                }
            });

            mRewardedHintAd.show(getActivity(), new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Earning the reward reveals the flag and marks the flag hint as used for
                    // scoring.
                    showHintRevealFlag();
                }
            });

        } else {
            Log.i(TAG, "rewardedAd == null or not loaded");

            Bundle p = new Bundle();
            p.putString("source", "null or not loaded");
            mFirebaseAnalytics.logEvent("ad_failed_to_show_rewarded", p);
        }

    }

    /**
     * On the first use ever, an explanation dialog is shown before the ad; later uses go straight
     * to the ad.
     */
    private void getHint() {

        if (SharedPrefUtils.getInt(getActivity(), getString(R.string.shared_pref_get_hint_dialog_shown)) == 0) {
            SharedPrefUtils.putInt(getActivity(), getString(R.string.shared_pref_get_hint_dialog_shown), 1);
            new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getString(R.string.text_help_hint_dialog_title))
                    .setMessage(GeneralHelper.fromHtml(getString(R.string.text_help_hint_dialog_text)))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showRewardedHintAd();
                        }
                    })
                    .setIcon(R.drawable.icon_ads_svg)
                    .setCancelable(false)
                    .show();
        }
        else {
            showRewardedHintAd();
        }
    }

    /**
     * Same one-time dialog pattern as getHint, with its own shared preference flag and message.
     */
    private void getHintRevealFlag() {

        if (SharedPrefUtils.getInt(getActivity(), getString(R.string.shared_pref_get_hint_reveal_flag_dialog_shown)) == 0) {
            SharedPrefUtils.putInt(getActivity(), getString(R.string.shared_pref_get_hint_reveal_flag_dialog_shown), 1);
            new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getString(R.string.text_help_hint_dialog_title))
                    .setMessage(GeneralHelper.fromHtml(getString(R.string.text_help_hint_reveal_flag_dialog_text)))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showRewardedHintAdRevealFlag();
                        }
                    })
                    .setIcon(R.drawable.icon_ads_svg)
                    .setCancelable(false)
                    .show();
        }
        else {
            showRewardedHintAdRevealFlag();
        }
    }

    /**
     * Shades the map except for a circle whose radius shrinks with each hint, then zooms to the
     * circle's centre; e.g. the first hint uses the full radius, the second half of it and the
     * third a third.
     */
    private void showHint() {

        int circleSize = Constants.HINT_RADIUS_STD_M / (geoQuizViewModel.getHintsUsed() + 1);
        // Games filtered to Europe or the USA use a different base radius.
        if(geoQuizViewModel.getGameSettings().getLocationFilter() == GameSettings.LOCATION_FILTER_EUROPE || geoQuizViewModel.getGameSettings().getLocationFilter() == GameSettings.LOCATION_FILTER_USA) {
            circleSize = Constants.HINT_RADIUS_FILTERED_M / (geoQuizViewModel.getHintsUsed() + 1);
        }

        // The circle's centre comes from RandomPlaceGenerator using the target position and the
        // current radius.
        LatLng newPoint = RandomPlaceGenerator.getRandomLocationInCircle2(geoQuizViewModel.getCurrentLatLng(), circleSize);

        // Counted after the radius is computed, so the first hint divides by 1; the count then
        // lowers the score by 2000 per hint.
        geoQuizViewModel.incrementHintsUsed();
        if (marker != null) {
            // createMarker removes and re-adds the existing guess marker at the same position,
            // which also re-enables the guess button.
            createMarker(marker.getPosition());
        }

        // Shade the map except for a circular hole around the hint point
        gmap.addPolygon(createPolygonWithCircle(getContext(), newPoint, circleSize / 1000 + Constants.HINT_RADIUS_SECURITY_KM));
        // Zoom level 2.0 centred on the hint point.
        gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(newPoint, 2.0f));

        // Disable hint button
        view.findViewById(R.id.getHintButton).setEnabled(false);
        view.findViewById(R.id.getHint2Button).setEnabled(false);
    }

    /**
     * Marks the flag hint as used, which deducts 2000 points and counts as one more hint in the
     * stored result, and shows the flag drawable looked up by the place's country code;
     * startNewRound resets the flag.
     */
    private void showHintRevealFlag() {

        geoQuizViewModel.setFlagHintUsed(true);
        ((ImageView)view.findViewById(R.id.flagImage)).setImageDrawable(GeneralHelper.getDrawable("flag_" + place.getCountryCode() + "_round_64"));
    }

    /**
     * Creates the outer bounds of the polygon. These points must be specified in a
     * counter-clockwise order. This illustrates creating the rectangle from north,
     * west, south, east, then back to north.
     *
     * @return points of the rectangle
     */
    private static List<LatLng> createOuterBounds() {
        // Double-brace initialisation builds the ring in an anonymous ArrayList subclass; the
        // ninth point repeats the first and closes the ring.
        return new ArrayList<LatLng>(){
            {
                // Offsets of 0.01 keep every corner just inside the poles and the ±180 meridian;
                // the points at latitude 0 and longitude 0 split each side into two segments.
                add(new LatLng(90 - 0.01f, -180 + 0.01f));
                add(new LatLng(0, -180 + 0.01f));
                add(new LatLng(-90 + 0.01f, -180 + 0.01f));
                add(new LatLng(-90 + 0.01f, 0));
                add(new LatLng(-90 + 0.01f, 180 - 0.01f));
                add(new LatLng(0, 180 - 0.01f));
                add(new LatLng(90 - 0.01f, 180 - 0.01f));
                add(new LatLng(90 - 0.01f, 0));
                add(new LatLng(90 - 0.01f, -180 + 0.01f));
            }
        };
    }

    /**
     * Creates a circular hole at the specified location
     * @param center of the hole
     * @param radius radius of the hole, relative to the earth radius of 6371
     * @return an iterable of the hole
     */
    private static Iterable<LatLng> createHole(
            LatLng center, final int radius) {

        // Approximates the circle with 50 points; the ring is not closed by repeating its first
        // point.
        final int NUM_SIDES = 50;
        final float EARTH_RADIUS = 6371;

        // EARTH_RADIUS is a float, so the int radius is divided in floating point; e.g. a radius
        // of 500 gives 500 / 6371, about 0.0785 rad, about 4.5 degrees of latitude.
        double latRadius = Math.toDegrees(radius / EARTH_RADIUS); //radius of the circle in degrees latitude
        // Longitude degrees shrink with latitude, so the longitude radius is widened by 1 /
        // cos(latitude); e.g. 4.5 degrees at latitude 60 becomes 9 degrees, and near the poles it
        // grows without bound.
        double lonRadius =  latRadius / Math.cos(Math.toRadians(center.latitude)); //the radius of the circle in degrees for longitude
        List<LatLng> hole = new ArrayList<>(NUM_SIDES);

        double angle =  2 * Math.PI / NUM_SIDES;
        for (int i = 0; i < NUM_SIDES; i++){
            //calculate a point from center, based on lat and lon radius, and its angle (based on how many sides we have)
            double pointLat = center.latitude + latRadius * Math.sin(i * angle);
            // At i = 0 the point lies due east of the centre, and later points go
            // counter-clockwise through north, west and south.
            double pointLon = center.longitude + lonRadius * Math.cos(i * angle);
            hole.add(new LatLng(pointLat, pointLon));
        }
        return hole;
    }

    /**
     * Creates a polygon with a hole at the specified location.
     * @param center center of the hole.
     * @return a PolygonOptions object that can be added to a GoogleMap.
     */
    static PolygonOptions createPolygonWithCircle(Context context,
                                                  LatLng center, int radius) {

        // The outer ring covers the whole globe and the hole cuts the circle out of it, so
        // everything but the hint area is filled with the grey colour resource, with no outline.
        return new PolygonOptions()
                .fillColor(ContextCompat.getColor(context, R.color.grey_500_transparent))
                .addAll(createOuterBounds())
                .addHole(createHole(center, radius))
                .strokeWidth(0);
    }

    /**
     * Builds the remote-config key for this ad slot from a template and reads its value; either
     * branch shows the interstitial.
     */
    private void showAdBetweenRounds(boolean finishGame) {

        String remoteConfigKey = getString(R.string.remote_config_admob_game_x_after_round_y_type);

        // The counter is one ahead of the completed round, e.g. a counter of 3 gives "2".
        String lastCompletedRound = "" + (geoQuizViewModel.getGameRound()-1);

        // The template's "x" becomes "1" for the first game and "n" for later ones, and "_y"
        // becomes the completed round; e.g. in the first game after round 2 the result takes the
        // game_1 after-round-2 form that checkAndShowInterstitial also tests.
        remoteConfigKey = remoteConfigKey.replace("x", gamesPlayedInThisInstance > 1 ? "n" : "1");
        remoteConfigKey = remoteConfigKey.replace("_y", "_" + lastCompletedRound);

        if("rewarded".equals(mFirebaseRemoteConfig.getString(remoteConfigKey))) {
            showInterstitial(finishGame);
        } else {
            showInterstitial(finishGame);
        }

    }
}
