/*
 * Runs one Street View round of the quiz. On first creation it shows either a daily-limit screen
 * with a countdown or the Street View panorama with a compass and a game menu. Once the panorama
 * is ready, setPanoramaPosition requests a location: a random one within a search radius, or the
 * current round's predefined panorama id. The panorama change listener then either accepts the
 * result, storing it in the shared GeoQuizViewModel and starting the timer, or asks again. The
 * transitionInProgress flag links request and result, so the timer starts once per requested
 * location and not on each later step the player takes.
 */
package net.garritec.geoquiz.fragment;

import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewSource;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.helper.Constants;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.helper.SharedPrefUtils;
import net.garritec.geoquiz.model.GameSettings;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import org.apache.commons.lang3.StringUtils;

public class StreetViewFragment extends AbstractGameFragment implements GoogleMap.OnMapClickListener {
    /**
     * Class.toString() adds a "class " prefix, so the tag reads "Game-class net.garritec...".
     */
    static String TAG = "Game-" + StreetViewFragment.class.toString();

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public StreetViewFragment() {

    }

    public static StreetViewFragment newInstance() {
        return new StreetViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the view field and the flags across configuration changes,
        // which is why onCreateView can find view already set.
        setRetainInstance(true);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Counts games played with this fragment instance. It starts at 1 here and on a fresh
        // Street View view, and the reuse branch of onCreateView adds one.
        gamesPlayedInThisInstance = 1;//stats
        transitionInProgress = false;
        // Scoped to the activity, so the game state is shared with every fragment that asks the
        // same activity for it.
        geoQuizViewModel = ViewModelProviders.of(getActivity()).get(GeoQuizViewModel.class);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A new view is inflated only when none exists or the last one was the limit screen, so
        // the quota is checked again each time the limit screen was showing.
        if (view == null || Constants.VIEW_GAMELIMIT.equals(view.getTag())) {
            // An exhausted Street View quota and a blocked device both lead to the same limit
            // screen. A blocked device also gets its own analytics event.
            if (!GeneralHelper.checkStreetViewQuota(getContext(), mFirebaseRemoteConfig) || GeneralHelper.isBlockedDevice(getContext(), mFirebaseRemoteConfig)) {
                Log.i(TAG, "onCreateView(): GameLimit");

                if (GeneralHelper.isBlockedDevice(getContext(), mFirebaseRemoteConfig)) {
                    Log.i(TAG, "Blocked device detected: " + androidId);
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, androidId);
                    mFirebaseAnalytics.logEvent("blocked_streetview_instance", params);
                }

                view = inflater.inflate(R.layout.main_fragment_street_view_game_limit, container, false);
                view.setTag(Constants.VIEW_GAMELIMIT);
                mFirebaseAnalytics.logEvent("start_quota_reached", new Bundle());
                // Reads the stored creation time of the instance, in milliseconds, and counts down
                // to 24 hours after it.
                long created = SharedPrefUtils.getLong(getContext(), "streetview_instance_creation_date");
                long diff = (new Date().getTime() - created);
                // Example: created 20 hours ago gives diff = 72,000,000 ms, so time = 86,400,000 -
                // 72,000,000 = 14,400,000 ms, which is 14,400 s and shows as "4h 00m 00s".
                long time = (1000 * 60 * 60 * 24) - diff;
                time = time / 1000;
                String formatted = String.format("%dh %02dm %02ds", time / 3600, (time % 3600) / 60, (time % 60));
                // The [[TIME]] placeholder is replaced before the HTML conversion, so the
                // countdown ends up inside the formatted text.
                Spanned converted = GeneralHelper.fromHtml(getString(R.string.text_error_streetview_too_many_instances_text).replace("[[TIME]]", formatted));
                ((TextView) view.findViewById(R.id.gameLimitText)).setText(converted);
                view.findViewById(R.id.returnHomeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigation.findNavController(view).navigate(R.id.homeFragment);
                    }
                });
            } else {
                Log.i(TAG, "onCreateView(): StreetView REGULAR");
                gamesPlayedInThisInstance = 1;
                //StreetView
                view = inflater.inflate(R.layout.main_fragment_street_view, container, false);
                view.setTag(Constants.VIEW_STREETVIEW);
                super.onCreateView(inflater, container, savedInstanceState);
                //change progress text based on game type
                if (geoQuizViewModel.getGameSettings().getCurrentChallengeGroup() == null && !geoQuizViewModel.isMultiplayer()) {

                    ((TextView) view.findViewById(R.id.textGeneratingLocation)).setText(R.string.text_generating_random_location);
                } else {
                    ((TextView) view.findViewById(R.id.textGeneratingLocation)).setText(R.string.text_loading_location);
                }

                // Tapping either the needle or the dial turns the camera to face north.
                ImageView compassNeedle = view.findViewById(R.id.compassNeedle);
                compassNeedle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alignStreetViewNorth();
                    }
                });
                ImageView compass = view.findViewById(R.id.compass);
                compass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alignStreetViewNorth();
                    }
                });
                mFirebaseAnalytics.logEvent("start_streetview_new_instance", new Bundle());
                streetViewPanoramaView = view.findViewById(R.id.streetViewPanoramaView);
                try {
                    streetViewPanoramaView.onCreate(savedInstanceState);
                } catch (Exception e) {
                    //ignore
                }
                // The callback runs once the panorama is ready. panorama is assigned only at its
                // end, so the compass and the menu do nothing until then because of their null
                // checks.
                streetViewPanoramaView.getStreetViewPanoramaAsync(
                        new OnStreetViewPanoramaReadyCallback() {
                            @Override
                            public void onStreetViewPanoramaReady(StreetViewPanorama panoramaLib) {
                                panoramaLib.setStreetNamesEnabled(false);
                                panoramaLib.setOnStreetViewPanoramaCameraChangeListener(new StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener() {
                                    @Override
                                    public void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera streetViewPanoramaCamera) {
                                        Matrix rotationMatrix = new Matrix();
                                        ImageView compassNeedle = view.findViewById(R.id.compassNeedle);
                                        compassNeedle.setScaleType(ImageView.ScaleType.MATRIX);
                                        // Rotates the needle by the camera bearing around the
                                        // drawable's centre. For example, a bearing of 90 turns it
                                        // 90 degrees; the centre comes from integer division of
                                        // the drawable bounds.
                                        rotationMatrix.postRotate(streetViewPanoramaCamera.getOrientation().bearing, compassNeedle.getDrawable().getBounds().width() / 2, compassNeedle.getDrawable().getBounds().height() / 2);
                                        compassNeedle.setImageMatrix(rotationMatrix);
                                    }
                                });
                                panoramaLib.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
                                    @Override
                                    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
                                        // Predefined games accept any non-null location. Random
                                        // games, below, also require at least one link to a
                                        // neighbouring panorama.
                                        if (geoQuizViewModel.isPreDefinedGame()) {
                                            if (location != null) {
                                                // The current position follows every panorama
                                                // change, including the player's own moves. The
                                                // original position and panorama id change only when
                                                // a requested location arrives.
                                                geoQuizViewModel.setCurrentLatLng(location.position);
                                                //only if a transition is in progress we set the game transition finished and start the timer
                                                if (transitionInProgress) {
                                                    startTimer();
                                                    geoQuizViewModel.setOrgLatLng(location.position);
                                                    geoQuizViewModel.setOrgPanoId(location.panoId);
                                                    transitionInProgress = false;
                                                }
                                                view.findViewById(R.id.streetViewPanoramaView).setVisibility(View.VISIBLE);
                                                view.findViewById(R.id.progressbarLocationGenerationContainer).setVisibility(View.GONE);
                                                Log.i(TAG, "Found pano FOR PREDEFINED GAME @ " + location.position.latitude + " / " + location.position.longitude + " (" + location.panoId + ")" + location.links.length);
                                            } else {
                                                // The panorama id gave nothing, so the round's
                                                // stored coordinate is tried within 100 m. For
                                                // example, round 3 uses index 2. setPosition fires
                                                // this listener again, and transitionInProgress is
                                                // still true, so the panorama found there starts the
                                                // timer and replaces the original position.
                                                if (geoQuizViewModel.getGameSettings().getPredefinedLatLng() != null) {

                                                    // In round 6 or later no fallback is tried and no
                                                    // error is shown, so the loading view stays as it
                                                    // is.
                                                    if (geoQuizViewModel.getGameRound() < 6) {
                                                        geoQuizViewModel.setOrgLatLng(geoQuizViewModel.getGameSettings().getPredefinedLatLng().get(geoQuizViewModel.getGameRound() - 1));
                                                        panoramaLib.setPosition(geoQuizViewModel.getGameSettings().getPredefinedLatLng().get(geoQuizViewModel.getGameRound() - 1), 100, StreetViewSource.OUTDOOR);
                                                        Log.i(TAG, "PANO id not found, continue with lat/lng: " + geoQuizViewModel.getGameSettings().getPredefinedLatLng().get(geoQuizViewModel.getGameRound() - 1).latitude + " / " + geoQuizViewModel.getGameSettings().getPredefinedLatLng().get(geoQuizViewModel.getGameRound() - 1).longitude);
                                                    }
                                                } else {
                                                    //todo: ask if we should continue playing or retry!
                                                    showGenericError();
                                                    // The challenge name goes into the crash report, so
                                                    // the failing game can be identified.
                                                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("NO PANO FOR GAME: " + geoQuizViewModel.getGameSettings().getCurrentChallenge().getName()));
                                                    Log.i(TAG, "No pano found FOR PREDEFINED GAME");
                                                }
                                            }
                                        } else {
                                            // A location with no links is rejected even when a
                                            // panorama was found, so random games never start on a
                                            // panorama without links.
                                            if (location != null && location.links != null && location.links.length > 0) {
                                                geoQuizViewModel.setCurrentLatLng(location.position);
                                                //only if a transition is in progress we set the game transition finished and start the timer
                                                if (transitionInProgress) {
                                                    startTimer();
                                                    geoQuizViewModel.setOrgLatLng(location.position);
                                                    geoQuizViewModel.setOrgPanoId(location.panoId);
                                                    transitionInProgress = false;
                                                }
                                                view.findViewById(R.id.streetViewPanoramaView).setVisibility(View.VISIBLE);
                                                view.findViewById(R.id.progressbarLocationGenerationContainer).setVisibility(View.GONE);
                                                Log.i(TAG, "Found pano @ " + location.position.latitude + " / " + location.position.longitude + " (" + location.panoId + ")" + location.links.length);
                                            } else {
                                                // setPanoramaPosition asks for a new random location
                                                // and sets transitionInProgress again. This repeats
                                                // with no limit until a panorama with links is
                                                // found.
                                                Log.i(TAG, "No pano found at @ " + tempLocation.latitude + " / " + tempLocation.longitude);
                                                //try again
                                                setPanoramaPosition(panoramaLib);
                                            }
                                        }
                                    }
                                });
                                // The first request is made only after both listeners are
                                // registered, so its result always reaches the change listener.
                                setPanoramaPosition(panoramaLib);
                                panorama = panoramaLib;
                            }
                        });
                refreshView();
            }
        } else if (savedInstanceState != null) {
            // The retained view is returned unchanged, and the round goes on.
            Log.i(TAG, "onCreateView(): StreetView RECREATED");
            // A view recreated mid-game, e.g. on rotation, goes on with its round. Only a running
            // round's countdown, stopped with the old view, starts again.
            if (!transitionInProgress && view.findViewById(R.id.guessResultContainer).getLayoutParams().height == 0) {
                startTimer();
            }
        } else {
            Log.i(TAG, "onCreateView(): StreetView REUSE");
            // A retained view shown again without saved state starts another game in the same
            // instance. refreshView then resets it for the new game.
            gamesPlayedInThisInstance++;
            mFirebaseAnalytics.logEvent("start_streetview_reusing_instance", new Bundle());
            refreshView();
        }

        return view;
    }

    @Override
    protected void initMenu() {
        // Every tap builds a fresh popup anchored to the button and inflates the Street View game
        // menu into it.
        view.findViewById(R.id.gameMenuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity().getApplicationContext(), v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_back_to_initial_position:

                                if (panorama != null) {
                                    // Jumps back to the panorama id recorded when the round's
                                    // location arrived. Until then the id is whatever the view
                                    // model holds.
                                    panorama.setPosition(geoQuizViewModel.getOrgPanoId());
                                }
                                break;
                        }
                        // Returning false reports the item as not consumed.
                        return false;
                    }
                });
                popup.inflate(R.menu.menu_game_streetview);
                popup.show();
            }
        });
    }

    private void alignStreetViewNorth() {
        if (panorama != null) {
            // Builds on the current camera, so tilt and zoom are kept and only the bearing goes to
            // 0 (north), animated over 500 ms.
            StreetViewPanoramaCamera newCamera = StreetViewPanoramaCamera.builder(panorama.getPanoramaCamera()).bearing(0).build();
            panorama.animateTo(newCamera, 500);
        }
    }

    @Override
    protected void setPanoramaPosition(StreetViewPanorama panoramaLib) {
        // Set before the request, so the change listener treats the next result as the round's new
        // location and starts the timer.
        transitionInProgress = true;
        // Every branch below assigns radius, so this initial 500 is never used.
        int radius = 500;
        // For a random location type, the radius follows the game's temporary random type.
        // Otherwise it follows the chosen location type, and unknown types fall back to the
        // default radius.
        if (geoQuizViewModel.getGameSettings().getLocationType() == GameSettings.LOCATION_TYPES_RANDOM) {
            if (geoQuizViewModel.getGameSettings().getRandomTempGameType() == GameSettings.LOCATION_TYPES_COUNTRYSIDE) {
                radius = Constants.GOOGLE_STREETVIEW_RADIUS_COUNTRYSIDE;
            } else if (geoQuizViewModel.getGameSettings().getRandomTempGameType() == GameSettings.LOCATION_TYPES_VILLAGES) {
                radius = Constants.GOOGLE_STREETVIEW_RADIUS_VILLAGE;
            } else if (geoQuizViewModel.getGameSettings().getRandomTempGameType() == GameSettings.LOCATION_TYPES_TOWNS) {
                radius = Constants.GOOGLE_STREETVIEW_RADIUS_TOWN;
            } else if (geoQuizViewModel.getGameSettings().getRandomTempGameType() == GameSettings.LOCATION_TYPES_CITIES) {
                radius = Constants.GOOGLE_STREETVIEW_RADIUS_CITY;
            } else {
                radius = Constants.GOOGLE_STREETVIEW_RADIUS_DEFAULT;
            }
        } else {
            if (geoQuizViewModel.getGameSettings().getLocationType() == GameSettings.LOCATION_TYPES_COUNTRYSIDE) {
                radius = Constants.GOOGLE_STREETVIEW_RADIUS_COUNTRYSIDE;
            } else if (geoQuizViewModel.getGameSettings().getLocationType() == GameSettings.LOCATION_TYPES_VILLAGES) {
                radius = Constants.GOOGLE_STREETVIEW_RADIUS_VILLAGE;
            } else if (geoQuizViewModel.getGameSettings().getLocationType() == GameSettings.LOCATION_TYPES_TOWNS) {
                radius = Constants.GOOGLE_STREETVIEW_RADIUS_TOWN;
            } else if (geoQuizViewModel.getGameSettings().getLocationType() == GameSettings.LOCATION_TYPES_CITIES) {
                radius = Constants.GOOGLE_STREETVIEW_RADIUS_CITY;
            } else {
                radius = Constants.GOOGLE_STREETVIEW_RADIUS_DEFAULT;
            }
        }
        Log.i(TAG, "search-radius: " + radius);

        if (panoramaLib != null) {
            // With no predefined panorama ids, a random coordinate is searched within radius,
            // outdoor panoramas only. Otherwise the id for the current round is used, with round n
            // read from index n - 1.
            if (geoQuizViewModel.getGameSettings().getPredefinedLocations().isEmpty()) {

                panoramaLib.setPosition(createRandomLocation(), radius, StreetViewSource.OUTDOOR);
                Log.i(TAG, "panorama.setPosition");
            } else {
                Log.i(TAG, "Set panorama by id: [" + geoQuizViewModel.getGameSettings().getPredefinedLocations().get(geoQuizViewModel.getGameRound() - 1) + "]");

                // The id is trimmed before use; the log line above prints it untrimmed, inside
                // brackets.
                panoramaLib.setPosition(StringUtils.trim(geoQuizViewModel.getGameSettings().getPredefinedLocations().get(geoQuizViewModel.getGameRound() - 1)));

            }
            // Resets tilt and zoom to 0 over one second (1000 ms). The bearing is kept.
            StreetViewPanoramaCamera newCamera = StreetViewPanoramaCamera.builder(panoramaLib.getPanoramaCamera()).tilt(0).zoom(0).build();
            panoramaLib.animateTo(newCamera, TimeUnit.SECONDS.toMillis(1));
        } else {
            // Without a panorama only the current position is set, to a fixed coordinate.
            // transitionInProgress stays true.
            geoQuizViewModel.setCurrentLatLng(new LatLng(0, 80));
        }

    }
}
