/*
 * Runs the multiplayer lobby: it loads the player's multiplayer stats from the GeoQuiz REST API,
 * lets the player pick a panorama quality, asks the server for a random match and then counts down
 * seven seconds before the game starts. The match reply is copied into the game settings of an
 * activity-scoped view model, which other fragments of the same activity share. Energy gates the
 * HD option. Rewarded ads and purchases add energy, and the bubble text and quality buttons are
 * then refreshed. Views are looked up through the stored root view, so every callback that touches
 * it assumes onCreateView has already run.
 */
package net.garritec.geoquiz.fragment;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.api.GeoQuizAPI;
import net.garritec.geoquiz.helper.Constants;
import net.garritec.geoquiz.helper.EnergyHelper;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.helper.SharedPrefUtils;
import net.garritec.geoquiz.model.GameSettings;
import net.garritec.geoquiz.model.MultiplayerGame;
import net.garritec.geoquiz.model.PlayerInfo;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MultiplayerFragment extends BaseFragment {
    /**
     * Tag for the log lines written when a rewarded ad fails to load.
     */
    private static String TAG = "MultiplayerFragment";

    /**
     * Scoped to the activity, so the player id, game settings and new-game state used here are the
     * same objects the other fragments of that activity see.
     */
    private GeoQuizViewModel geoQuizViewModel;
    private boolean settingsExpanded;
    /**
     * Root of the inflated layout. Every later lookup goes through this reference, including those
     * in network, ad and timer callbacks.
     */
    private View view;
    /**
     * The pre-match countdown. At most one runs at a time, because starting a new one cancels the
     * old one and so does leaving or recreating the view.
     */
    private CountDownTimer timer;
    /**
     * Preloaded ad behind the get-energy button. It is null while no ad is ready, and the button
     * is enabled only after one has loaded.
     */
    private RewardedAd mRewardedGetEnergyAd;
    /**
     * Ad loaded on demand to reveal the blurred stats. It is cleared when its reward is earned or
     * when loading fails.
     */
    private RewardedAd mRewardedAd;
    private Dialog rankingDialog;

    public static MultiplayerFragment newInstance(String param1, String param2) {
        return new MultiplayerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taking the view model from the activity rather than from this fragment keeps the game
        // settings alive when navigation replaces this fragment with the game screen.
        geoQuizViewModel = ViewModelProviders.of(getActivity()).get(GeoQuizViewModel.class);
        // Both dialogs are built once per fragment, so repeated taps on the shop and ranking
        // buttons reuse the same instances.
        shopDialog = new Dialog(getContext());
        rankingDialog = new Dialog(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main_fragment_multiplayer, container, false);
        // Stops a countdown left from an earlier view of this fragment before a new layout
        // replaces that view.
        if(timer != null) timer.cancel();

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Logs the status of each ad adapter, then preloads the get-energy ad. Loading it
                // only in this callback means the first ad request is sent after SDK
                // initialization has finished.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d("MyApp", String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }

                initRewardedGetEnergyAd(GeneralHelper.getFinalAdId(getContext(), "admob_unit_id_rewarded_geoguess_get_energy"));
            }
        });

        view.findViewById(R.id.buttonShowRanking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralHelper.showRankingDialog(rankingDialog, getContext(), geoQuizViewModel);
            }
        });

        // Fetches the player's stats asynchronously. On Android, Retrofit delivers these callbacks
        // on the main thread, so the views can be changed directly.
        GeneralHelper.buildServiceAPI(getString(R.string.global_api_base_url))
                .create(GeoQuizAPI.class)
                .getPlayerInfoById(GeneralHelper.getAuth(), geoQuizViewModel.getPlayerId())
                .enqueue(new Callback<PlayerInfo>() {
                    @Override
                    public void onResponse(Call<PlayerInfo> call, Response<PlayerInfo> response) {
                        // A missing body, for example on an error status, is routed into onFailure
                        // so both cases report the same error. The spinner then stays visible and
                        // the start button is not enabled here.
                        if (response.body() == null) {
                            onFailure(call, new Exception(response.message()));
                            return;
                        }
                        view.findViewById(R.id.playerInfoSpinner).setVisibility(View.GONE);
                        // The cast is needed because applyPattern exists only on DecimalFormat.
                        // The pattern 0.## prints at most two decimals and no grouping, with the
                        // locale's decimal separator: 1234.5 prints as 1234.5 and 7.0 prints as 7.
                        NumberFormat numberFormat = NumberFormat.getNumberInstance(GeneralHelper.getCurrentLocale(getContext()));
                        ((DecimalFormat) numberFormat).applyPattern("0.##");
                        ((TextView) view.findViewById(R.id.gamesPlayed)).setText(GeneralHelper.fromHtml("" +response.body().getMultiplayerPlayed()));
                        ((TextView) view.findViewById(R.id.textWonDrawLost)).setText(GeneralHelper.fromHtml(numberFormat.format(response.body().getMultiplayerWon())
                                + " / " + numberFormat.format(response.body().getMultiplayerDraw()) + " / "
                                + numberFormat.format(response.body().getMultiplayerLost())));
                        ((TextView) view.findViewById(R.id.multiplayerRating)).setText(GeneralHelper.fromHtml("<b>" +response.body().getMultiplayerElo() + "</b> (#" +response.body().getMultiplayerEloRank() + ")"));
                        // Players whose game count reaches the remote-config limit and who are not
                        // pro get the win/draw/loss line blurred, with two ways to reveal it: the
                        // shop or a one-time rewarded ad. With a limit of 20, a player with 20
                        // games sees the blur and a player with 19 does not.
                        if(response.body().getGamesPlayed() >= mFirebaseRemoteConfig.getDouble(getString(R.string.remote_config_view_full_profile_game_limit)) &&
                                !EnergyHelper.isProVersion(getContext())) {
                            // blur the stats for non-pro players
                            GeneralHelper.makeTextBlurry(view.findViewById(R.id.textWonDrawLost));
                            view.findViewById(R.id.getProProfileButton).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showShopPopup(false);
                                }
                            });
                            view.findViewById(R.id.getProProfileContainer).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.unlockProfileOnceContainer).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.unlockProfileOnceContainer).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showRewardedUnlockProfileAd();
                                }
                            });
                        }
                        // The stats table and the start button are made usable only here, after a
                        // successful load.
                        view.findViewById(R.id.playerInfoTable).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.startGameButton).setEnabled(true);
                    }
                    @Override
                    public void onFailure(Call<PlayerInfo> call, Throwable t) {
                        // On failure the spinner stays visible and the error goes through the
                        // shared error handler.
                        GeneralHelper.handleError(getContext(), "Error loading player stats.");
                    }
                });


        // Records this fragment as the current screen for Firebase Analytics screen reports.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), "MultiplayerFragment");


        // The header's help icon is its right-hand compound drawable, at index 2. Only a press
        // whose raw x lies within that drawable's width of the header's right edge opens the help
        // dialog. With a right edge of 1000 and an icon 48 wide, a press at 960 opens it and one
        // at 900 does not.
        view.findViewById(R.id.textPanoramaQualityHeader).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(event.getRawX() >= view.findViewById(R.id.textPanoramaQualityHeader).getRight() - ((TextView) view.findViewById(R.id.textPanoramaQualityHeader)).getCompoundDrawables()[2].getBounds().width()) {
                        // touch on the right-hand help icon
                        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(getString(R.string.text_help_panorama_quality_title))
                                .setMessage(GeneralHelper.fromHtml(getString(R.string.text_help_panorama_quality_text)
                                                .replace("[[REQUIRED_ENERGY_PER_GAME]]",  EnergyHelper.format(Constants.ENERGY_PER_GAME))
                                                .replace("[[ENERGY_PER_10k_HD]]", EnergyHelper.formatTwoDigits((float) mFirebaseRemoteConfig.getDouble(getString(R.string.remote_config_energy_per_10k_streetview))))
                                                .replace("[[ENERGY_PER_10k_SD]]", EnergyHelper.formatTwoDigits((float) mFirebaseRemoteConfig.getDouble(getString(R.string.remote_config_energy_per_10k_mapillary))))
                                                .replace("[[ENERGY_PER_10k_ABC]]", EnergyHelper.formatTwoDigits((float) mFirebaseRemoteConfig.getDouble(getString(R.string.remote_config_energy_per_10k_abc))))

                                ))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(R.drawable.icon_question_svg);
                        // The message placeholders above are filled with the fixed per-game energy
                        // cost and with three per-10k energy rates from remote config, each
                        // formatted with two digits.
                        dialog.show();
                        // Returning true consumes the press on the icon. Every other event returns
                        // false below, so the header's normal touch handling continues.
                        return true;
                    }
                }
                return false;
            }
        });


        // With the remote flag on, the promotion box follows the toggle: it shows only while SD is
        // checked and hides on any other change, including SD being unchecked. With the flag off
        // it stays hidden for the life of this view.
        if (mFirebaseRemoteConfig.getBoolean(getString(R.string.remote_config_app_promote_hd))) {
            MaterialButtonToggleGroup panoramaQualityToggleGroup = view.findViewById(R.id.toggleGroupPanoramaQuality);
            // The listener is registered before updatePanoramaStyleButtons runs at the end of
            // onCreateView. A forced check of SD there therefore already shows the promotion box.
            panoramaQualityToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
                @Override
                public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                    if (checkedId == R.id.btnSD  && isChecked) {
                        view.findViewById(R.id.promoteHDContainer).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.promoteHDContainer).setVisibility(View.GONE);
                    }
                }
            });
        } else {
            view.findViewById(R.id.promoteHDContainer).setVisibility(View.GONE);
        }


        view.findViewById(R.id.startGameButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGame();
            }
        });

        // The button label shows the reward the ad grants, with a plus sign in front. The same
        // remote value is read again when the reward is paid, so a config change in between is
        // paid at the new value.
        float energyReward = (float) mFirebaseRemoteConfig.getDouble(getString(R.string.remote_config_energy_ad_reward));
        ((Button) view.findViewById(R.id.buttonGetEnergy)).setText("+" + EnergyHelper.format(energyReward));
        view.findViewById(R.id.buttonGetEnergy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardedGetEnergyAd();
            }
        });

        view.findViewById(R.id.buttonBuyEnergy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShopPopup(false);
            }
        });

        // Both refreshes read the stored energy and pro state, so the quality buttons and the
        // bubble match them when the view first appears.
        updatePanoramaStyleButtons();
        updateBubbleText();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A match countdown ends with the view that shows it, so it never starts a game from a
        // screen that was left.
        if(timer != null) timer.cancel();
    }

    @Override
    public void refreshView() {

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Chooses the navigation component's default enter or exit animation by direction alone,
        // whatever transit and nextAnim are passed in.
        return AnimationUtils.loadAnimation(getActivity(),(enter ? R.anim.nav_default_enter_anim : R.anim.nav_default_exit_anim));
    }


    /**
     * First checks the app version. A version that is too old logs an analytics event and offers
     * the store page instead of a match. Otherwise the method swaps the lobby for a loading box
     * and asks the server for a random match at the chosen quality. On reply it shows the
     * opponent, copies the match into the game settings and starts the countdown.
     */
    private void startGame() {
        if(!GeneralHelper.checkAppVersion(getContext(), mFirebaseAnalytics, mFirebaseRemoteConfig)) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "StreetViewInstanceCreationFailedMinAppVersion");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getString(R.string.text_error_streetview_min_version_failed_title))
                    .setMessage(getString(R.string.text_error_streetview_min_version_failed_text))
                    .setPositiveButton(R.string.text_open_play_store, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final String appPackageName = getActivity().getPackageName();
                            // The market URI opens the store app. When no activity can handle it,
                            // the ActivityNotFoundException branch opens a web URL taken from
                            // resources instead.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_play_store))));
                            }
                        }
                    })
                    .setNegativeButton(R.string.global_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(R.drawable.icon_warn_svg)
                    .show();

        } else {
            // The button is disabled first, so a second tap cannot send another match request
            // while this one is pending.
            view.findViewById(R.id.startGameButton).setEnabled(false);
            ((ViewGroup) view.findViewById(R.id.randomMatchParentContainer)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

            // With CHANGING transitions enabled on the parent, the height swaps below are
            // animated: the lobby box collapses to zero and the loading box grows to fit its
            // content.
            ViewGroup.LayoutParams params = view.findViewById(R.id.randomMatchContainer).getLayoutParams();
            params.height = 0;
            view.findViewById(R.id.randomMatchContainer).setLayoutParams(params);

            params = view.findViewById(R.id.loadingMatchContainer).getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.findViewById(R.id.loadingMatchContainer).setLayoutParams(params);

            // Maps the checked toggle to the quality code sent to the server. HD sends 0, SD sends
            // 3, and any other state, including no checked button, sends 2.
            int quality;
            if (R.id.btnHD == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).getCheckedButtonId()) {
                quality = 0;
            } else if (R.id.btnSD == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).getCheckedButtonId()) {
                quality = 3;
            } else {
                quality = 2;
            }
            GeneralHelper.buildServiceAPI(getString(R.string.global_api_base_url))
                    .create(GeoQuizAPI.class)
                    .randomMultiplayerGame(GeneralHelper.getAuth(), quality, geoQuizViewModel.getPlayerId())
                    .enqueue(new Callback<MultiplayerGame>() {
                        @Override
                        public void onResponse(Call<MultiplayerGame> call, Response<MultiplayerGame> response) {
                            // A match answered after the screen was left starts no countdown
                            if (getView() == null) {
                                return;
                            }
                            // As in the stats call, a null body is passed to onFailure with the
                            // response message.
                            MultiplayerGame game = response.body();
                            if (game == null) {
                                onFailure(call, new Exception(response.message()));
                                return;
                            }

                            // Swaps the loading box for the starting box, which shows the match
                            // details and the countdown header.
                            ViewGroup.LayoutParams params = view.findViewById(R.id.loadingMatchContainer).getLayoutParams();
                            params.height = 0;
                            view.findViewById(R.id.loadingMatchContainer).setLayoutParams(params);

                            params = view.findViewById(R.id.startingMatchContainer).getLayoutParams();
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            view.findViewById(R.id.startingMatchContainer).setLayoutParams(params);


                            // The quality and region icons come from the match the server
                            // returned. A value that matches none of the listed constants leaves
                            // that icon as it was.
                            if (game.getQuality() == GameSettings.QUALITY_STREETVIEW) {
                                ((ImageView) view.findViewById(R.id.startingQuality)).setImageDrawable(GeneralHelper.getDrawable(R.drawable.icon_panorama_quality_hd_small_svg));
                            } else if (game.getQuality() == GameSettings.QUALITY_MAPILLARY_V4) {
                                ((ImageView) view.findViewById(R.id.startingQuality)).setImageDrawable(GeneralHelper.getDrawable(R.drawable.icon_panorama_quality_sd_small_svg));
                            } else if (game.getQuality() == GameSettings.QUALITY_ABC) {
                                ((ImageView) view.findViewById(R.id.startingQuality)).setImageDrawable(GeneralHelper.getDrawable(R.drawable.icon_alphabet_svg));
                            }

                            if (game.getLocationFilter() == GameSettings.LOCATION_FILTER_WORLD) {
                                ((ImageView) view.findViewById(R.id.startingLocationFilter)).setImageDrawable(GeneralHelper.getDrawable(R.drawable.icon_world_svg_32));
                            } else if (game.getLocationFilter() == GameSettings.LOCATION_FILTER_EUROPE) {
                                ((ImageView) view.findViewById(R.id.startingLocationFilter)).setImageDrawable(GeneralHelper.getDrawable(R.drawable.icon_europe_svg_32));
                            } else if (game.getLocationFilter() == GameSettings.LOCATION_FILTER_USA) {
                                ((ImageView) view.findViewById(R.id.startingLocationFilter)).setImageDrawable(GeneralHelper.getDrawable(R.drawable.icon_usa_svg));
                            }

                            // SHOW PLAYER ICON
                            final ImageView image = view.findViewById(R.id.playerIcon);
                            // The opponent's avatar is loaded through the Play Games players
                            // client only while a Google account is signed in. Without an account,
                            // or without an icon URI, the icon keeps its layout image. The load
                            // completes asynchronously and may finish after the countdown has
                            // started.
                            GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(getContext());
                            if(null != signedIn) {
                                Games.getPlayersClient(getContext(), signedIn).loadPlayer(game.getPlayerId()).addOnSuccessListener(new OnSuccessListener<AnnotatedData<Player>>() {
                                    @Override
                                    public void onSuccess(AnnotatedData<Player> playerAnnotatedData) {
                                        Player player = playerAnnotatedData.get();
                                        Uri imageUri = player.getIconImageUri();
                                        if(imageUri != null) {
                                            ImageManager imageManager = ImageManager.create(getActivity());
                                            imageManager.loadImage(image, imageUri);
                                        }
                                    }
                                });
                            }

                            ((TextView) view.findViewById(R.id.startingOpponentPlayerName)).setText(game.getPlayerName());
                            ((TextView) view.findViewById(R.id.startingOpponentRating)).setText("" +game.getMultiplayerElo());

                            // startNewGame runs before any settings below are written. Every later
                            // line writes to the same GameSettings object held by the view model.
                            geoQuizViewModel.startNewGame();

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "MultiplayerToStreetViewLink");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                            geoQuizViewModel.getGameSettings().setQuality(game.getQuality());
                            geoQuizViewModel.getGameSettings().setLocationType(game.getLocationType());
                            geoQuizViewModel.getGameSettings().setLocationFilter(game.getLocationFilter());
                            geoQuizViewModel.getGameSettings().setDifficulty(game.getDifficulty());
                            // A time limit of 0 from the server becomes 900. Any other value is
                            // kept as sent: 120 stays 120.
                            if (game.getTimeLimit() == 0) {
                                geoQuizViewModel.getGameSettings().setTimeLimit(900);
                            } else {
                                geoQuizViewModel.getGameSettings().setTimeLimit(game.getTimeLimit());
                            }
                            // The server sends this flag as a number, and any nonzero value turns
                            // location names on.
                            geoQuizViewModel.getGameSettings().setShowLocationNames(game.getShowLocationNames() != 0);
                            geoQuizViewModel.getGameSettings().setGameId(game.getGameId());

                            // Each list gets five entries in round order, from the server fields
                            // numbered 1 to 5: panorama ids, true positions, the opponent's
                            // guesses, distances and scores. Values are appended with add, so when
                            // a list starts empty, index 0 holds round 1 and index 4 holds round
                            // 5.
                            geoQuizViewModel.getGameSettings().getPredefinedLocations().add(game.getPano1());
                            geoQuizViewModel.getGameSettings().getPredefinedLocations().add(game.getPano2());
                            geoQuizViewModel.getGameSettings().getPredefinedLocations().add(game.getPano3());
                            geoQuizViewModel.getGameSettings().getPredefinedLocations().add(game.getPano4());
                            geoQuizViewModel.getGameSettings().getPredefinedLocations().add(game.getPano5());

                            geoQuizViewModel.getGameSettings().getPredefinedLatLng().add(new LatLng(game.getLat1(), game.getLng1()));
                            geoQuizViewModel.getGameSettings().getPredefinedLatLng().add(new LatLng(game.getLat2(), game.getLng2()));
                            geoQuizViewModel.getGameSettings().getPredefinedLatLng().add(new LatLng(game.getLat3(), game.getLng3()));
                            geoQuizViewModel.getGameSettings().getPredefinedLatLng().add(new LatLng(game.getLat4(), game.getLng4()));
                            geoQuizViewModel.getGameSettings().getPredefinedLatLng().add(new LatLng(game.getLat5(), game.getLng5()));

                            geoQuizViewModel.getGameSettings().getOpponentLatLng().add(new LatLng(game.getGuessLat1(), game.getGuessLng1()));
                            geoQuizViewModel.getGameSettings().getOpponentLatLng().add(new LatLng(game.getGuessLat2(), game.getGuessLng2()));
                            geoQuizViewModel.getGameSettings().getOpponentLatLng().add(new LatLng(game.getGuessLat3(), game.getGuessLng3()));
                            geoQuizViewModel.getGameSettings().getOpponentLatLng().add(new LatLng(game.getGuessLat4(), game.getGuessLng4()));
                            geoQuizViewModel.getGameSettings().getOpponentLatLng().add(new LatLng(game.getGuessLat5(), game.getGuessLng5()));

                            geoQuizViewModel.getGameSettings().getOpponentDistance().add(game.getDistance1());
                            geoQuizViewModel.getGameSettings().getOpponentDistance().add(game.getDistance2());
                            geoQuizViewModel.getGameSettings().getOpponentDistance().add(game.getDistance3());
                            geoQuizViewModel.getGameSettings().getOpponentDistance().add(game.getDistance4());
                            geoQuizViewModel.getGameSettings().getOpponentDistance().add(game.getDistance5());

                            geoQuizViewModel.getGameSettings().getOpponentScore().add(game.getScore1());
                            geoQuizViewModel.getGameSettings().getOpponentScore().add(game.getScore2());
                            geoQuizViewModel.getGameSettings().getOpponentScore().add(game.getScore3());
                            geoQuizViewModel.getGameSettings().getOpponentScore().add(game.getScore4());
                            geoQuizViewModel.getGameSettings().getOpponentScore().add(game.getScore5());

                            // The opponent's id and name and both players' ratings come from the
                            // same match reply.
                            geoQuizViewModel.getGameSettings().setOpponentID(game.getPlayerId());
                            geoQuizViewModel.getGameSettings().setOpponentName(game.getPlayerName());
                            geoQuizViewModel.getGameSettings().setOpponentElo(game.getMultiplayerElo());
                            geoQuizViewModel.getGameSettings().setOwnElo(game.getMultiplayerOwnElo());

                            // The countdown starts only after all settings are written, because
                            // onFinish reads the quality back from them.
                            startGameTimer();
                        }
                        @Override
                        public void onFailure(Call<MultiplayerGame> call, Throwable t) {
                            // A network failure or an empty body shows its message in a toast. The
                            // loading box stays visible and the start button stays disabled.
                            Toast.makeText(getContext(),t.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Seven-second countdown with ticks about once a second. Each tick writes the remaining whole
     * seconds to both the button and the header. The integer division floors the value, so 6400 ms
     * left shows 6. Any running timer is cancelled first, so only one countdown can fire onFinish.
     */
    private void startGameTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(7000, 1000) {
            public void onTick(long millisUntilFinished) {
                ((Button) view.findViewById(R.id.startGameButton)).setText(getString(R.string.text_start_new_game) + " (" + GeneralHelper.getFormattedTimer((int) (millisUntilFinished/1000)) + ")");
                ((TextView) view.findViewById(R.id.startingMatchHeader)).setText(getString(R.string.text_starting_new_game) + " (" + GeneralHelper.getFormattedTimer((int) (millisUntilFinished/1000)) + ")");


            }

            // When the countdown ends, the quality is read from the settings. Both panorama
            // qualities go through the helper's captcha check and game start, and any other
            // quality navigates to abcGuessFragment.
            public void onFinish() {
                if (geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_STREETVIEW || geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_MAPILLARY_V4) {
                    // Only quality 0, the code the HD button sends, costs energy, and only for
                    // non-pro players. The cost is charged as a negative increase of
                    // Constants.ENERGY_PER_GAME before the captcha check runs.
                    if(geoQuizViewModel.getGameSettings().getQuality() == 0 && !EnergyHelper.isProVersion(getContext())) {
                        EnergyHelper.increaseEnergy(getContext(), -Constants.ENERGY_PER_GAME);
                    }
                    GeneralHelper.verifyCaptchaAndStartGame(getContext(), view, geoQuizViewModel, mFirebaseRemoteConfig);
                } else {
                    Navigation.findNavController(view).navigate(R.id.abcGuessFragment);
                }
            }
        };
        timer.start();
    }

    /**
     * Multiplies by 10 to the power of places, rounds with Math.round, then divides back. For
     * round(3.14159, 2): factor 100, 314.159 rounds to 314, result 3.14. Negative places throw
     * IllegalArgumentException. Math.round rounds halves toward positive infinity and saturates at
     * Long.MAX_VALUE for very large products.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Loads a rewarded ad and shows it at once. The earned reward shows the blurred stats of this
     * view in full, once.
     */
    private void showRewardedUnlockProfileAd() {
        // Uses the same ad unit key as the get-energy ad and shows the ad as soon as it loads. A
        // load failure is only logged, so the unlock container stays visible for another try.
        RewardedAd.load(getContext(), GeneralHelper.getFinalAdId(getContext(), "admob_unit_id_rewarded_geoguess_get_energy"),
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        mRewardedAd.show(getActivity(), new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {
                                mRewardedAd = null;
                                // The unlock container is hidden once the reward is earned, so no
                                // second ad can be started while the stats are already shown.
                                GeneralHelper.undoTextBlurry(view.findViewById(R.id.textWonDrawLost));
                                view.findViewById(R.id.unlockProfileOnceContainer).setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mRewardedAd = null;
                        Log.i(TAG, "Ad failed to load: " + loadAdError.getMessage());
                    }
                });
    }

    /**
     * Loads the ad behind the get-energy button and enables the button when it is ready, if a
     * layout exists. On failure it clears the reference and logs the error code and message to
     * Firebase Analytics as ad_failed_to_load_rewarded.
     */
    protected void initRewardedGetEnergyAd(String id) {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(getContext(), id,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedGetEnergyAd = rewardedAd;
                        if (view != null) {
                            view.findViewById(R.id.buttonGetEnergy).setEnabled(true);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mRewardedGetEnergyAd = null;
                        Bundle bundle = new Bundle();
                        bundle.putString("source", loadAdError.getCode() + ": " + loadAdError.getMessage());
                        mFirebaseAnalytics.logEvent("ad_failed_to_load_rewarded", bundle);
                        Log.i(TAG, "Ad failed to load: " + loadAdError.getMessage());
                    }
                });
    }

    private void showRewardedGetEnergyAd() {
        // A tap while no ad is ready does nothing.
        if (mRewardedGetEnergyAd != null) {
            // The content callback is set before show. On every outcome (failed to show, shown or
            // dismissed) it clears the reference, disables the button and loads the next ad, and
            // that load enables the button again once it is ready.
            mRewardedGetEnergyAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show
                    mRewardedGetEnergyAd = null;
                    view.findViewById(R.id.buttonGetEnergy).setEnabled(false);
                    initRewardedGetEnergyAd(GeneralHelper.getFinalAdId(getContext(), "admob_unit_id_rewarded_geoguess_get_energy"));
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    mRewardedGetEnergyAd = null;
                    view.findViewById(R.id.buttonGetEnergy).setEnabled(false);
                    initRewardedGetEnergyAd(GeneralHelper.getFinalAdId(getContext(), "admob_unit_id_rewarded_geoguess_get_energy"));
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    mRewardedGetEnergyAd = null;
                    view.findViewById(R.id.buttonGetEnergy).setEnabled(false);
                    initRewardedGetEnergyAd(GeneralHelper.getFinalAdId(getContext(), "admob_unit_id_rewarded_geoguess_get_energy"));
                }
            });
            // The reward is paid through this listener, separately from the content callback
            // above. Earning it does not depend on which of those three events fires.
            mRewardedGetEnergyAd.show(getActivity(), new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    float energyReward = (float) mFirebaseRemoteConfig.getDouble(getString(R.string.remote_config_energy_ad_reward));
                    // Adds the remote-config reward to stored energy, then refreshes the bubble
                    // and the quality buttons. HD can unlock immediately once energy reaches 10.
                    EnergyHelper.increaseEnergy(getContext(), energyReward);
                    Toast.makeText(getContext(), getString(R.string.text_earned_energy).replace("[[ENERGY_EARNED]]", EnergyHelper.format(energyReward)), Toast.LENGTH_SHORT).show();
                    updateBubbleText();
                    updatePanoramaStyleButtons();
                }
            });
        }
    }

    /**
     * Builds the explanation from line one plus one of three second lines: pro with its expiry,
     * enough energy for a game, or not enough. The comparison is >=, so energy exactly equal to
     * Constants.ENERGY_PER_GAME picks the enough-energy line. Placeholders are replaced after the
     * lines are joined, so whichever line is chosen can use them.
     */
    private void updateBubbleText() {
        float userEnergy = EnergyHelper.getEnergy(getContext());
        String formattedEnergy = EnergyHelper.getEnergyString(getContext());
        String text = getString(R.string.text_panorama_quality_bubble_explanation_line1);

        if(EnergyHelper.isProVersion(getContext())) {
            text += getString(R.string.text_panorama_quality_bubble_explanation_line2c_pro).replace("[[PRO_UNTIL]]", EnergyHelper.getProUntilString(getContext()));
        } else if(userEnergy >= Constants.ENERGY_PER_GAME) {
            text += getString(R.string.text_panorama_quality_bubble_explanation_line2a);
        } else {
            text += getString(R.string.text_panorama_quality_bubble_explanation_line2b);
        }

        // Set bubble text
        ((TextView) view.findViewById(R.id.bubbleText)).setText(GeneralHelper.fromHtmlWithImages(getContext(),
                text.replace("[[REQUIRED_ENERGY_PER_GAME]]", EnergyHelper.format(Constants.ENERGY_PER_GAME)).replace("[[CURRENT_ENERGY]]", formattedEnergy)));
    }

    private void updatePanoramaStyleButtons() {
        // HD is available at a stored energy of 10 or more, or for pro players. At 9.9 SD is
        // forced and HD disabled; at 10.0 HD is enabled.
        if (EnergyHelper.getEnergy(getContext()) >= 10.0F || EnergyHelper.isProVersion(getContext())) {
            view.findViewById(R.id.btnHD).setEnabled(true);
            ((Button) view.findViewById(R.id.btnHD)).setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.icon_panorama_quality_hd_small_svg, 0, 0);
            // Players with fewer than three recorded games get HD preselected whenever it is
            // available. From three games on, the current choice is kept.
            if (SharedPrefUtils.getInt(getContext(), getString(R.string.shared_pref_games_played)) < 3) {
                ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).check(R.id.btnHD);
            }
        } else {
            ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).check(R.id.btnSD);
            // SD is checked before HD is disabled, so the checked button is never the disabled
            // one. When the remote flag is on, this check also fires the promotion listener.
            view.findViewById(R.id.btnHD).setEnabled(false);
            ((Button) view.findViewById(R.id.btnHD)).setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.icon_panorama_quality_hd_grey_small_svg, 0, 0);
        }

    }

    /**
     * Refreshes the bubble and the quality buttons, which both read energy and pro state from
     * storage, so a purchase takes effect without recreating the view.
     */
    public void onProductPurchased(String productId) {
        updateBubbleText();
        updatePanoramaStyleButtons();
    }
}
