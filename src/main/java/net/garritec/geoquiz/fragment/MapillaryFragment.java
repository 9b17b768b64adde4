/*
 * Shows a street-level panorama for each quiz round inside a WebView that loads a bundled HTML
 * page and registers this fragment as its "Android" JavaScript interface. The round's image comes
 * from a predefined list in the game settings or from a remote API call made through Retrofit.
 * After a fetched round is shown, more panoramas are prefetched into a FIFO cache for later
 * rounds. Java drives the page by evaluating moveToKey, and the page reports back through
 * moveSuccessful or moveFailed. The activity-scoped view model holds the round's original and
 * current position, image id and sequence id, which the menu and the report request read back.
 */
package net.garritec.geoquiz.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.LinkedList;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.api.GeoQuizAPI;
import net.garritec.geoquiz.helper.Constants;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.model.MapillaryPanorama;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapillaryFragment extends AbstractGameFragment {

    static String TAG = "Game-" + MapillaryFragment.class.toString();
    /**
     * Reference panorama for duplicate checks while prefetching; it is set on round 1, or on any
     * round where it is still null.
     */
    protected MapillaryPanorama firstPanorama;
    /**
     * Prefetched panoramas, appended by the cache path and taken from the head when a round needs
     * one.
     */
    protected LinkedList<MapillaryPanorama> mapillaryCache;

    public static MapillaryFragment newInstance() {
        return new MapillaryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        transitionInProgress = false;
        // Scoped to the activity, so this fragment shares one game state with whatever else the
        // activity hosts.
        geoQuizViewModel = ViewModelProviders.of(getActivity()).get(GeoQuizViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main_fragment_mapillary, container, false);
        view.setTag(Constants.VIEW_MAPILLARY);
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "onCreateView(): Mapillary");
        gamesPlayedInThisInstance = 1;
        mFirebaseAnalytics.logEvent("start_mapillary_new_instance", new Bundle());
        // A fresh cache and reference panorama on each view creation, so prefetched entries never
        // outlive the view.
        mapillaryCache = new LinkedList<MapillaryPanorama>();
        firstPanorama = null;

        if (!geoQuizViewModel.isMultiplayer()) {
            ((TextView) view.findViewById(R.id.textGeneratingLocation)).setText(R.string.text_loading_location);
        } else {
            ((TextView) view.findViewById(R.id.textGeneratingLocation)).setText(R.string.text_generating_random_location);
        }

        WebView webView = view.findViewById(R.id.webview);
        // The page needs JavaScript, and the "Android" name is how it reaches the
        // @JavascriptInterface methods below; the view stays hidden until the first move succeeds.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.INVISIBLE);
        webView.addJavascriptInterface(this, "Android");

        webView.loadUrl("file:///android_asset/mapillary_v4.html");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation the page attempts, so the bundled viewer
                // page is never replaced.
                return true; // Return true to indicate that the event has been handled.
            }
        });

        refreshView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    @Override
    protected void initMenu() {
        ImageView gameMenuButton = view.findViewById(R.id.gameMenuButton);
        gameMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(MapillaryFragment.this.getActivity().getApplicationContext(), view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_report_panorama:
                                showReportPanoramaDialog();
                                break;
                            case R.id.menu_back_to_initial_position:
                                // Returns to the round's stored image id with showTimer false, so
                                // the running timer is not started again.
                                moveMapillary(geoQuizViewModel.getOrgPanoId(), false);
                                break;
                            default:
                                break;
                        }
                        // Handled or not, the click is reported as unconsumed.
                        return false;
                    }
                });
                popup.inflate(R.menu.menu_game_mapillary);
                popup.show();
            }
        });
    }

    @Override
    protected void setPanoramaPosition(StreetViewPanorama streetViewPanorama) {
        Log.i(TAG, "setPanoramaPosition");
        // An empty predefined list means random rounds from the API; otherwise the 1-based round
        // picks the entry, e.g. round 3 reads index 2 of both lists.
        if (geoQuizViewModel.getGameSettings().getPredefinedLocations().isEmpty()) {
            updateMapillaryImage(false);
        } else {
            LatLng currentLatLng = geoQuizViewModel.getGameSettings().getPredefinedLatLng().get(geoQuizViewModel.getGameRound() - 1);
            geoQuizViewModel.setCurrentLatLng(currentLatLng);
            geoQuizViewModel.setOrgLatLng(currentLatLng);
            geoQuizViewModel.setOrgPanoId(geoQuizViewModel.getGameSettings().getPredefinedLocations().get(geoQuizViewModel.getGameRound() - 1));
            // A predefined entry has only an image id, so the sequence id is filled with a
            // placeholder.
            geoQuizViewModel.setOrgSequenceId("-");

            // The WebView stays hidden and the transition flag stays set until moveSuccessful
            // clears both.
            transitionInProgress = true;
            view.findViewById(R.id.webview).setVisibility(View.GONE);

            // The move runs one second later; the list is read again at that point with the
            // then-current round.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveMapillary(geoQuizViewModel.getGameSettings().getPredefinedLocations().get(geoQuizViewModel.getGameRound() - 1), true);
                }
            }, 1000);
        }
    }

    /**
     * With toCache false, the current round is shown, from the cache if it has an entry or else by
     * a request; with toCache true, one panorama is fetched and appended. Each append while the
     * cache holds 5 or fewer asks for another, so from empty it grows to 6: add makes 1, then 2,
     * and so on until the add that makes 6 stops it.
     */
    private void updateMapillaryImage(final boolean toCache) {
        final GeoQuizAPI geoQuizAPI = GeneralHelper.buildServiceAPI(getString(R.string.global_api_base_url)).create(GeoQuizAPI.class);
        Log.i(TAG, "updateMapillaryImage: toCache: " + toCache);

        // Only the visible-round path hides the view; prefetching leaves the shown panorama alone.
        if (!toCache) {
            transitionInProgress = true;
            view.findViewById(R.id.webview).setVisibility(View.GONE);
        }

        // Prefetching always requests, while a round request uses the network only when nothing is
        // cached.
        if (toCache || mapillaryCache.isEmpty()) {
            Log.i(TAG, "updateMapillaryImage: request");
            final Callback<MapillaryPanorama> callback = new Callback<MapillaryPanorama>() {
                @Override
                public void onResponse(Call<MapillaryPanorama> call, Response<MapillaryPanorama> response) {
                    Log.i(TAG, "Mapillary response");
                    // A null context means the fragment is no longer attached; a null body comes
                    // back from Retrofit when the response is not successful.
                    if (getContext() != null && response.body() != null) {
                        try {
                            MapillaryPanorama panorama = response.body();
                            // The duplicate test only ever applies to cache entries; a round's own
                            // panorama is always accepted.
                            if (!isDuplicateSequenceInGame(panorama, toCache)) {
                                Log.i(TAG, "Mapillary no duplicate");
                                if (!toCache) {
                                    geoQuizViewModel.setCurrentLatLng(new LatLng(panorama.getLat(), panorama.getLng()));
                                    geoQuizViewModel.setOrgLatLng(new LatLng(panorama.getLat(), panorama.getLng()));
                                    geoQuizViewModel.setOrgPanoId(panorama.getImageId());
                                    // These original values are what the menu's return action and
                                    // the report request read later.
                                    geoQuizViewModel.setOrgSequenceId(panorama.getSequenceId());
                                    moveMapillary(panorama, true);
                                    if (geoQuizViewModel.getGameRound() == 1 || firstPanorama == null) {
                                        firstPanorama = panorama;
                                    }
                                    // Prefetch further panoramas in the background
                                    if (mapillaryCache.size() <= 5) {
                                        new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... voids) {
                                                updateMapillaryImage(true);
                                                return null;
                                            }
                                        }.execute();
                                    }
                                } else {
                                    // Each accepted cache entry triggers the next request from
                                    // inside this callback, until the size limit is passed.
                                    Log.i(TAG, "Continue filling cache ... (cache size = " + mapillaryCache.size() + ")");
                                    mapillaryCache.add(panorama);
                                    if (mapillaryCache.size() <= 5) {
                                        updateMapillaryImage(toCache);
                                    }
                                }
                            } else {
                                Log.i(TAG, "Mapillary duplicate!");
                                // A duplicate is dropped and replaced by a new request with the
                                // same mode, so repeated duplicates keep requesting.
                                updateMapillaryImage(toCache);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            showGenericError();
                        }
                    } else {
                        showGenericError();
                    }
                }

                @Override
                public void onFailure(Call<MapillaryPanorama> call, Throwable t) {
                    Log.e(TAG, "Mapillary failure: " + t.getMessage());
                    t.printStackTrace();
                    // A failed prefetch is only logged, and the cache stops growing at its current
                    // size.
                    if (!toCache) {
                        Toast.makeText(getContext(), getString(R.string.text_error_occurred_on_panorama_load), Toast.LENGTH_SHORT).show();
                        // The round's panorama is asked for again a second later, while the view is shown
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateMapillaryImage(false);
                            }
                        }, 1000);
                    }
                }
            };

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // The request carries the auth value, the location type and filter from the
                    // settings, and the current round number.
                    geoQuizAPI.randomMapillaryV4(
                            GeneralHelper.getAuth(), geoQuizViewModel.getGameSettings().getLocationType(), geoQuizViewModel.getGameSettings().getLocationFilter(), geoQuizViewModel.getGameRound()
                    ).enqueue(callback);
                    return null;
                }
            }.execute();
        } else {
            Log.i(TAG, "updateMapillaryImage: Pull from Cache");
            // The cache is known to be non-empty here, so poll returns the oldest prefetched
            // panorama and removes it.
            MapillaryPanorama panorama = mapillaryCache.poll();
            geoQuizViewModel.setCurrentLatLng(new LatLng(panorama.getLat(), panorama.getLng()));
            geoQuizViewModel.setOrgLatLng(new LatLng(panorama.getLat(), panorama.getLng()));
            geoQuizViewModel.setOrgPanoId("" + panorama.getImageId());
            geoQuizViewModel.setOrgSequenceId(panorama.getSequenceId());
            moveMapillary(panorama, true);
        }
    }

    /**
     * Counts only for cache requests. A candidate sharing the first panorama's sequence is a
     * duplicate. Otherwise the first cache entry with the same sequence decides: a duplicate if
     * that entry's geoname id is null or "?", or matches the candidate's, or the candidate's
     * geoname id matches the first panorama's. E.g. candidate in sequence S2 with geoname G1,
     * entry in S2 with G3, first panorama with G4: not a duplicate, and no later entries are
     * checked.
     */
    private boolean isDuplicateSequenceInGame(MapillaryPanorama mapillaryPanorama, boolean isCache) {
        if (!isCache) {
            return false;
        }

        // The game's first panorama counts even while the cache is still empty
        if (mapillaryPanorama.getSequenceId().equals(firstPanorama.getSequenceId())) {
            return true;
        }

        for (MapillaryPanorama panoInCache : mapillaryCache) {
            String cacheSequenceId = panoInCache.getSequenceId();
            String cacheGeonameId = panoInCache.getGeonameId();
            boolean isSequenceInCache =
                    mapillaryPanorama.getSequenceId().equals(cacheSequenceId) || mapillaryPanorama.getSequenceId().equals(firstPanorama.getSequenceId());
            if (isSequenceInCache) {
                return cacheGeonameId == null || "?".equals(cacheGeonameId) || mapillaryPanorama.getGeonameId().equals(cacheGeonameId) || mapillaryPanorama.getGeonameId()
                        .equals(firstPanorama.getGeonameId());
            }
        }
        return false;
    }

    private void moveMapillary(String imageId, boolean showTimer) {
        Log.i(TAG, "moveMapillary(): " + imageId);

        WebView webView = view.findViewById(R.id.webview);
        // Builds a call such as moveToKey(<id>, true); no result callback is passed, so nothing
        // here learns whether the move worked.
        webView.evaluateJavascript("moveToKey(" + imageId + ", " + showTimer + ");", null);
    }

    private void moveMapillary(MapillaryPanorama panorama, boolean showTimer) {
        moveMapillary(panorama.getImageId(), showTimer);
    }

    /**
     * JavaScript interface calls do not arrive on the UI thread, so the view changes are posted to
     * it; the timer starts only when the move asked for it.
     */
    @JavascriptInterface
    public void moveSuccessful(final String value, final boolean showTimer) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.findViewById(R.id.progressbarLocationGenerationContainer).setVisibility(View.GONE);
                view.findViewById(R.id.webview).setVisibility(View.VISIBLE);
                transitionInProgress = false;
                if (showTimer) {
                    startTimer();
                }
            }
        });
        Log.i(TAG, "moveSuccessful: " + value);
    }

    /**
     * Only logs and shows a toast; the WebView visibility and the transition flag are left as they
     * were.
     */
    @JavascriptInterface
    public void moveFailed(final String error) {
        Log.i(TAG, "moveFailed(): " + error);
        Toast.makeText(getContext(), getString(R.string.text_error_occurred_on_panorama_load), Toast.LENGTH_SHORT).show();
    }

    private void showReportPanoramaDialog() {

        String dialogText = getString(R.string.text_help_report_pano_text);
        // A count of 1 means this round's panorama was already reported, which takes priority over
        // the multiplayer note.
        if (geoQuizViewModel.getReportedPanos() == 1) {
            dialogText += getString(R.string.text_help_report_pano_addon_text);
        } else if (geoQuizViewModel.isMultiplayer()) {
            dialogText += getString(R.string.text_help_report_pano_multiplayer_text);
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity())
                .setTitle(getString(R.string.text_help_report_pano_title))
                .setMessage(GeneralHelper.fromHtml(dialogText))
                .setNegativeButton(R.string.global_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setIcon(R.drawable.icon_report_svg)
                .setCancelable(false);

        // The report button appears only in single player when nothing has been reported yet.
        if (geoQuizViewModel.getReportedPanos() == 0 && !geoQuizViewModel.isMultiplayer()) {
            builder.setPositiveButton(R.string.global_report, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    reportPanorama();
                }
            });
        }
        builder.show();
    }

    private void reportPanorama() {
        GeoQuizAPI geoQuizAPI = GeneralHelper.buildServiceAPI(getString(R.string.global_api_base_url)).create(GeoQuizAPI.class);
        // Marked as reported before the request, so the dialog offers no second report while it is
        // pending; a failure sets it back to 0.
        geoQuizViewModel.setReportedPanos(1);
        geoQuizAPI.reportPano(
                GeneralHelper.getAuth(), geoQuizViewModel.getOrgSequenceId(), geoQuizViewModel.getOrgPanoId(), geoQuizViewModel.getPlayerName(), "REPORT_FROM_CONTEXT_MENU"
        ).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    // An unsuccessful HTTP status goes through onFailure, so the reset and error
                    // handling happen there as well.
                    onFailure(call, new Exception(response.message()));
                    return;
                }
                Toast.makeText(getContext(), getString(R.string.text_report_successful), Toast.LENGTH_SHORT).show();
                // A successful report replaces the round's panorama, taking the next cached one if
                // there is one.
                updateMapillaryImage(false);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.i(TAG, "error: " + t.getMessage());
                geoQuizViewModel.setReportedPanos(0);
                GeneralHelper.handleError(getContext(), "Error reporting the panorama.", t);
            }
        });
    }
}
