/*
 * Runs the new-game setup screen: the player picks a panorama quality, a playing area, a region
 * filter, a time limit and whether location names are shown, and a difficulty score is recomputed
 * live from those controls. Every control listener calls showDifficulty, which reads the widget
 * states directly through calculateDifficulty rather than from stored fields. startGame copies the
 * same widget states into the GameSettings of the activity-scoped view model, deducts energy for
 * non-pro HD games, and then either hands off to the captcha helper for HD and SD or navigates
 * straight to the ABC screen. A rewarded ad and a shop popup add energy, after which
 * updateBubbleText and updatePanoramaStyleButtons refresh the energy text and whether HD can be
 * chosen.
 */
package net.garritec.geoquiz.fragment;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.helper.ArrayAdapterWithIcon;
import net.garritec.geoquiz.helper.Constants;
import net.garritec.geoquiz.helper.EnergyHelper;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.helper.SharedPrefUtils;
import net.garritec.geoquiz.model.GameSettings;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

public class NewGameFragment extends BaseFragment  {

    /**
     * Root of the inflated layout, set in onCreateView; every helper below looks up its widgets
     * through it, so none of them may run before onCreateView.
     */
    private View view;

    /**
     * Taken from the activity's ViewModelProviders scope, so the GameSettings written here are the
     * same object other fragments of that activity read.
     */
    private GeoQuizViewModel geoQuizViewModel;

    private static String TAG = "NewGameFragment";

    /**
     * Null until RewardedAd.load succeeds and set back to null when loading fails;
     * showRewardedGetEnergyAd does nothing while it is null.
     */
    private RewardedAd mRewardedGetEnergyAd;

    public NewGameFragment() {
    }

    /**
     * Whether the settings container is open; onCreateView resets it to false, and the toggle's
     * click handler flips it after each animation.
     */
    private boolean settingsExpanded;

    public static NewGameFragment newInstance(String initialQuery, String filterByString) {
        return new NewGameFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses getActivity rather than this fragment as the scope, so the settings outlive this
        // fragment's view and are shared with the game screens.
        geoQuizViewModel = ViewModelProviders.of(getActivity()).get(GeoQuizViewModel.class);

        // shopDialog is inherited from BaseFragment and is built once per fragment instance, not
        // per view.
        shopDialog = new Dialog(getContext());
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        // Not attached here; the fragment framework adds the returned view to the container.
        view = inflater.inflate(R.layout.main_fragment_new_game, container, false);

        settingsExpanded = false;

        //Ad support
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            // Logs each mediation adapter's name, description and latency, then starts loading the
            // rewarded energy ad only if the fragment still has a context, because initialization
            // can finish after the user has left this screen.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d("MyApp", String.format(
                            "Adapter name: %s, Description: %s, Latency: %d", adapterClass, status.getDescription(), status.getLatency()));
                }

                // Start loading ads here...
                if (getContext() != null) {
                    // The ad unit id goes through GeneralHelper.getFinalAdId with a string key
                    // instead of being read directly as a resource.
                    initRewardedGetEnergyAd(GeneralHelper.getFinalAdId(getContext(), "admob_unit_id_rewarded_geoguess_get_energy"));
                }
            }
        });

        // Reports this fragment's simple class name as the current analytics screen.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), "NewGameFragment");

        // The header text has a help icon as its right compound drawable, and the same touch
        // pattern is repeated for the four headers below.
        view.findViewById(R.id.textPlayingAreaHeader).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Compares the touch's raw x with the header's right edge minus the width of
                    // compound drawable index 2 (the right one); only a touch in that strip opens
                    // help, and this needs that drawable to be set in the layout.
                    if (event.getRawX() >= view.findViewById(R.id.textPlayingAreaHeader).getRight() - ((TextView)view.findViewById(R.id.textPlayingAreaHeader)).getCompoundDrawables()[2].getBounds().width()) {

                        String playingAreaText = getString(R.string.text_help_playing_area_text);
                        // When ABC is the selected quality, a different help text is shown because
                        // ABC restricts the playing-area choices.
                        if (((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).getCheckedButtonId() == R.id.btnABC) {
                            playingAreaText = getString(R.string.text_help_playing_area_text_abc);
                        }

                        new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(getString(R.string.text_help_playing_area_title))
                                .setMessage(GeneralHelper.fromHtml(playingAreaText))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setIcon(R.drawable.icon_question_svg).show();

                        // Consuming the down event stops this touch from reaching the header as an
                        // ordinary press.
                        return true;
                    }

                }
                // Touches outside the icon, and every action other than ACTION_DOWN, are not
                // consumed.
                return false;

            }
        });


        view.findViewById(R.id.textPanoramaQualityHeader).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getRawX() >= view.findViewById(R.id.textPanoramaQualityHeader).getRight() - ((TextView)view.findViewById(R.id.textPanoramaQualityHeader)).getCompoundDrawables()[2].getBounds().width()) {

                        // The help text has placeholders that are filled at display time: the
                        // fixed per-game energy cost from Constants and three per-10k energy rates
                        // read from remote config, each formatted with two digits.
                        new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(getString(R.string.text_help_panorama_quality_title))
                                .setMessage(GeneralHelper.fromHtml(getString(R.string.text_help_panorama_quality_text)
                                        .replace("[[REQUIRED_ENERGY_PER_GAME]]",EnergyHelper.format(Constants.ENERGY_PER_GAME))
                                        .replace("[[ENERGY_PER_10k_HD]]",EnergyHelper.formatTwoDigits((float) mFirebaseRemoteConfig.getDouble(getString(R.string.remote_config_energy_per_10k_streetview))))
                                        .replace("[[ENERGY_PER_10k_SD]]",EnergyHelper.formatTwoDigits((float) mFirebaseRemoteConfig.getDouble(getString(R.string.remote_config_energy_per_10k_mapillary))))
                                        .replace("[[ENERGY_PER_10k_ABC]]",EnergyHelper.formatTwoDigits((float) mFirebaseRemoteConfig.getDouble(getString(R.string.remote_config_energy_per_10k_abc)))))
                                )
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setIcon(R.drawable.icon_question_svg).show();

                        return true;
                    }

                }
                return false;

            }
        });

        // Same icon hit test as the playing-area header, showing the difficulty help text.
        view.findViewById(R.id.textDifficultyHeader).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (event.getRawX() >= view.findViewById(R.id.textDifficultyHeader).getRight() - ((TextView)view.findViewById(R.id.textDifficultyHeader)).getCompoundDrawables()[2].getBounds().width()) {

                        new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(getString(R.string.text_help_difficulty_title))
                                .setMessage(GeneralHelper.fromHtml(getString(R.string.text_help_difficulty_text)))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setIcon(R.drawable.icon_question_svg).show();

                        return true;
                    }

                }
                return false;

            }
        });

        // Same icon hit test again, showing the settings help text.
        view.findViewById(R.id.textSettingsHeader).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (event.getRawX() >= view.findViewById(R.id.textSettingsHeader).getRight() - ((TextView)view.findViewById(R.id.textSettingsHeader)).getCompoundDrawables()[2].getBounds().width()) {

                        new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(getString(R.string.text_help_settings_title))
                                .setMessage(GeneralHelper.fromHtml(getString(R.string.text_help_settings_text)))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setIcon(R.drawable.icon_question_svg).show();

                        return true;
                    }

                }
                return false;

            }
        });


        ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingAreaFilter)).check(R.id.btnWorld);

        // World is checked just above, before the filter listener is registered, so this initial
        // selection never opens the custom region picker.
        view.findViewById(R.id.startGameButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGame();
            }
        });



       view.findViewById(R.id.settingsToggle).setOnClickListener(new View.OnClickListener() {

           // Looked up once when the listener is created, which is after inflation, so it refers
           // to this view's toggle icon.
           ImageView settingsToggle = view.findViewById(R.id.settingsToggle);

            @Override
            public void onClick(View v) {

                // The icon rotates 0 to 180 degrees when opening and back from 180 to 0 when
                // closing, each over 750 ms.
                float rotationAngle = 180F;
                // Opening sets the container height to WRAP_CONTENT and closing sets it to 0;
                // enabling the CHANGING transition type makes that height change animate. The
                // container needs a LayoutTransition, otherwise getLayoutTransition returns null
                // and the call throws.
                if (!settingsExpanded) {
                    ObjectAnimator rotation = ObjectAnimator.ofFloat(settingsToggle, "rotation", 0F, rotationAngle);
                    rotation.setDuration(750);
                    rotation.start();

                    ((ViewGroup)view.findViewById(R.id.settingsInnerContainer)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

                    // Reassigning the same LayoutParams through setLayoutParams is what triggers
                    // the relayout; changing the height field alone would not.
                    ViewGroup.LayoutParams params = view.findViewById(R.id.settingsInnerContainer).getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.findViewById(R.id.settingsInnerContainer).setLayoutParams(params);

                } else {
                    ObjectAnimator rotation = ObjectAnimator.ofFloat(settingsToggle, "rotation", 180F, 0F);
                    rotation.setDuration(750);
                    rotation.start();

                    ((ViewGroup)view.findViewById(R.id.settingsInnerContainer)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

                    ViewGroup.LayoutParams params = view.findViewById(R.id.settingsInnerContainer).getLayoutParams();
                    params.height = 0;
                    view.findViewById(R.id.settingsInnerContainer).setLayoutParams(params);
                }

                // Flipped only after the branch has run, so the branch always acts on the state
                // the user saw before tapping.
                settingsExpanded = !settingsExpanded;
            }
        });


        // Fills the difficulty text once with the initial widget state, before any change listener
        // exists.
        showDifficulty();

        ((Slider) view.findViewById(R.id.slider)).setLabelFormatter(new LabelFormatter() {
            // Shows the slider's bubble as a formatted timer; the float value is truncated to
            // whole units first.
            @NonNull
            @Override
            public String getFormattedValue(float value) { return GeneralHelper.getFormattedTimer((int) value);
            }
        });

        ((Slider) view.findViewById(R.id.slider)).addOnChangeListener(new Slider.OnChangeListener() {
            // Every slider move recomputes the difficulty, so the time term is always current.
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                showDifficulty();
            }
        });

        ((Switch) view.findViewById(R.id.settingsShowLocationNamesSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showDifficulty();
            }
        });

        ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            // Any change to the playing-area type updates the difficulty, including the unchecked
            // event for the button being left.
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                showDifficulty();
            }
        });

        ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            // Runs for both the checked and the unchecked button of each change, so the else
            // branches also fire for the button being left. Switching away from ABC re-enables
            // and re-checks the names switch; switching between HD and SD leaves it as it is.
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Called for each checked and unchecked event, so the difficulty text may be
                // recomputed twice per change; the second call reads the final state.
                showDifficulty();

                // Choosing ABC forces Big Cities, greys out Countryside and forces the names
                // switch off and disabled, which also moves the visual-hints term of the
                // difficulty to 0.75.
                if (R.id.btnABC == checkedId && isChecked) {
                    view.findViewById(R.id.btnPlayingAreaCountrySide).setEnabled(false);
                    ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).check(R.id.btnPlayingAreaBigCities);
                    ((Button)view.findViewById(R.id.btnPlayingAreaCountrySide)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_countryside_grey_svg, 0, 0);

                    ((Switch)view.findViewById(R.id.settingsShowLocationNamesSwitch)).setChecked(false);
                    view.findViewById(R.id.settingsShowLocationNamesSwitch).setEnabled(false);
                } else if (R.id.btnABC == checkedId) {
                    view.findViewById(R.id.btnPlayingAreaCountrySide).setEnabled(true);
                    ((Button)view.findViewById(R.id.btnPlayingAreaCountrySide)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_countryside_svg, 0, 0);

                    ((Switch)view.findViewById(R.id.settingsShowLocationNamesSwitch)).setChecked(true);
                    view.findViewById(R.id.settingsShowLocationNamesSwitch).setEnabled(true);
                }

                // Choosing SD moves the region filter from Custom back to World and disables
                // Custom; the HD promotion box is shown only if the remote flag allows it. Any
                // other event re-enables Custom and hides the box.
                if (R.id.btnSD == checkedId && isChecked) {
                    if (((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingAreaFilter)).getCheckedButtonId() == R.id.btnCustom) {
                        ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingAreaFilter)).check(R.id.btnWorld);
                    }
                    view.findViewById(R.id.btnCustom).setEnabled(false);
                    ((Button)view.findViewById(R.id.btnCustom)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_more_grey_svg, 0, 0);

                    // Because of this flag check, the box can only become visible while SD is the
                    // selected quality.
                    if (mFirebaseRemoteConfig.getBoolean(getString(R.string.remote_config_app_promote_hd)) ) {
                        view.findViewById(R.id.promoteHDContainer).setVisibility(View.VISIBLE);
                    }
                } else {
                    // This runs for every event that is not "SD checked", including the unchecked
                    // event for SD itself, so leaving SD always restores Custom and hides the
                    // promotion.
                    view.findViewById(R.id.btnCustom).setEnabled(true);
                    ((Button)view.findViewById(R.id.btnCustom)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_more_svg, 0, 0);

                    view.findViewById(R.id.promoteHDContainer).setVisibility(View.GONE);
                }

            }
        });

        // Hides the promotion box from the start when the remote flag is off, so it is not left
        // showing from the layout's default.
        if (!mFirebaseRemoteConfig.getBoolean(getString(R.string.remote_config_app_promote_hd))) {
            view.findViewById(R.id.promoteHDContainer).setVisibility(View.GONE);
        }

        ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingAreaFilter)).addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Only a check of Custom opens the region picker; its unchecked event and the
                // other buttons just recompute the difficulty.
                if (R.id.btnCustom == checkedId && isChecked) {
                    showCustomPlaceSelector();
                }

                showDifficulty();
            }
        });

        // The reward amount comes from remote config, and the button label shows it with a plus
        // sign before any ad has loaded.
        float energyAdReward = (float) mFirebaseRemoteConfig.getDouble(getString(R.string.remote_config_energy_ad_reward));
        ((Button)view.findViewById(R.id.buttonGetEnergy)).setText("+"+ EnergyHelper.format(energyAdReward));
        // Tapping the button has no effect while no ad is loaded; onAdLoaded enables it.
        view.findViewById(R.id.buttonGetEnergy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewardedGetEnergyAd();
            }
        });

        // Opens BaseFragment's shop popup; a completed purchase comes back through
        // onProductPurchased.
        view.findViewById(R.id.buttonBuyEnergy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShopPopup(false);
            }
        });

        // Runs after all the listeners above are registered, so forcing SD here also disables
        // Custom and recomputes the difficulty through the quality listener.
        updatePanoramaStyleButtons();
        updateBubbleText();

        return view;
    }


    /**
     * Lists the five continents as a single-choice dialog. Cancelling or dismissing it puts the
     * filter toggle back on World unless a pro user has a stored filter of at least 10. A picked
     * continent is written only into GameSettings, where startGame leaves it because it sets the
     * filter only for World, Europe or USA.
     */
    private void showCustomPlaceSelector() {

        MaterialAlertDialogBuilder dialog_box = new MaterialAlertDialogBuilder(getContext());

        // Pro users see the plain title, while others see the pro-only text wrapped in a black
        // HTML span.
        dialog_box.setTitle(GeneralHelper.fromHtml((EnergyHelper.isProVersion(getContext()) ? getContext().getString(R.string.text_select_custom_playing_area) : " <span style=\"color: black;\">" + getContext().getString(R.string.text_select_custom_playing_area_only_pro) + "</span>")));

        // The names here and the icons below are matched by index, so both arrays must keep the
        // same order.
        String[] continentNames = {
                getContext().getString(R.string.text_location_africa),
                getContext().getString(R.string.text_location_asia),
                getContext().getString(R.string.text_location_oceania),
                getContext().getString(R.string.text_location_north_america),
                getContext().getString(R.string.text_location_south_america)
        };

        Integer[] imageArray = {
                R.drawable.icon_africa_svg,
                R.drawable.icon_asia_svg,
                R.drawable.icon_australia_svg,
                R.drawable.icon_north_america_svg,
                R.drawable.icon_south_america_svg
        };


        // The last argument is true when the user is not pro, and the adapter receives it with the
        // names and icons.
        final ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(getActivity(), continentNames, imageArray, !EnergyHelper.isProVersion(getContext()));

        // Cancel moves the toggle back to World, then dismiss also fires the dismiss listener
        // below.
        dialog_box.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingAreaFilter)).check(R.id.btnWorld);

                dialog.dismiss();
            }
         });
        dialog_box.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs after every dismissal, including the one that follows picking a continent.
                // For a non-pro user the toggle always returns to World, so startGame then
                // overwrites the stored filter with LOCATION_FILTER_WORLD; a pro user keeps Custom
                // only if the chosen continent constant is at least 10.
                if (geoQuizViewModel.getGameSettings().getLocationFilter() < 10 || !EnergyHelper.isProVersion(getContext())) {
                    ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingAreaFilter)).check(R.id.btnWorld);
                }
            }
        });
        // Maps the clicked row back to a filter by comparing its label with each localized
        // continent string; a label that matches none leaves the stored filter unchanged.
        dialog_box.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (getContext().getString(R.string.text_location_africa).equals(adapter.getItem(which))) {
                    geoQuizViewModel.getGameSettings().setLocationFilter(GameSettings.LOCATION_FILTER_AFRICA);
                } else if (getContext().getString(R.string.text_location_asia).equals(adapter.getItem(which))) {
                    geoQuizViewModel.getGameSettings().setLocationFilter(GameSettings.LOCATION_FILTER_ASIA);
                } else if (getContext().getString(R.string.text_location_oceania).equals(adapter.getItem(which))) {
                    geoQuizViewModel.getGameSettings().setLocationFilter(GameSettings.LOCATION_FILTER_OCEANIA);
                } else if (getContext().getString(R.string.text_location_north_america).equals(adapter.getItem(which))) {
                    geoQuizViewModel.getGameSettings().setLocationFilter(GameSettings.LOCATION_FILTER_NORTH_AMERICA);
                } else if (getContext().getString(R.string.text_location_south_america).equals(adapter.getItem(which))) {
                    geoQuizViewModel.getGameSettings().setLocationFilter(GameSettings.LOCATION_FILTER_SOUTH_AMERICA);
                }

                // The returned value is not stored here; startGame recomputes it from the widgets
                // when the game begins.
                calculateDifficulty();
            }
        });
        dialog_box.show();
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
                                       int nextAnim) {
        // Always uses the navigation default enter or exit animation, whatever transit and
        // nextAnim the framework passes.
        return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.nav_default_enter_anim : R.anim.nav_default_exit_anim);
    }


    /**
     * Refuses to start when the remote minimum app version check fails, offering the Play Store
     * instead. Otherwise it starts a game in the view model, copies every widget choice into
     * GameSettings, and hands off to the captcha helper for HD and SD or navigates directly for
     * ABC.
     */
    private void startGame() {

        // The failure is logged as a SELECT_CONTENT event before the dialog appears, so it is
        // counted even if the user closes the dialog.
        if (!GeneralHelper.checkAppVersion(getContext(), mFirebaseAnalytics, mFirebaseRemoteConfig)) {

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "StreetViewInstanceCreationFailedMinAppVersion");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getString(R.string.text_error_streetview_min_version_failed_title))
                    .setMessage(getString(R.string.text_error_streetview_min_version_failed_text))
                    .setPositiveButton(R.string.text_open_play_store, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final String appPackageName = getActivity().getPackageName();
                            try {
                                // The market URI needs a store app; if no activity handles it,
                                // ActivityNotFoundException falls back to the web store URL
                                // resource.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_play_store))));
                            }
                        }
                    })
                    .setNegativeButton(R.string.global_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .setIcon(R.drawable.icon_warn_svg)
                    .show();
        } else {

            // Settings are written after this call, on the object getGameSettings returns.
            geoQuizViewModel.startNewGame();

            // -- Logging: START
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NewGameToStreetViewLink");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            // -- Logging: END

            if (R.id.btnSD == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).getCheckedButtonId()) {
                // SD maps to the Mapillary quality, HD to Street View, and anything else,
                // including no checked button, to ABC.
                Log.i(TAG, "Starting Mapillary Game");
                geoQuizViewModel.getGameSettings().setQuality(GameSettings.QUALITY_MAPILLARY_V4);
            } else if (R.id.btnHD == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).getCheckedButtonId()) {
                Log.i(TAG, "Starting StreetView Game");
                geoQuizViewModel.getGameSettings().setQuality(GameSettings.QUALITY_STREETVIEW);

                // Only HD games cost energy, and pro users are not charged; the cost is added as a
                // negative amount.
                if (!EnergyHelper.isProVersion(getContext())) {
                    EnergyHelper.increaseEnergy(getContext(), -Constants.ENERGY_PER_GAME);
                }

            } else {
                Log.i(TAG, "Starting ABC Game");
                geoQuizViewModel.getGameSettings().setQuality(GameSettings.QUALITY_ABC);
            }

            // Cities is the fallback, covering Big Cities and the case where no button is checked.
            if (R.id.btnPlayingAreaRandom == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                geoQuizViewModel.getGameSettings().setLocationType(GameSettings.LOCATION_TYPES_RANDOM);
            } else if (R.id.btnPlayingAreaCountrySide == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                geoQuizViewModel.getGameSettings().setLocationType(GameSettings.LOCATION_TYPES_COUNTRYSIDE);
            } else if (R.id.btnPlayingAreaVillages == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                geoQuizViewModel.getGameSettings().setLocationType(GameSettings.LOCATION_TYPES_VILLAGES);
            } else if (R.id.btnPlayingAreaTowns == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                geoQuizViewModel.getGameSettings().setLocationType(GameSettings.LOCATION_TYPES_TOWNS);
            } else {
                geoQuizViewModel.getGameSettings().setLocationType(GameSettings.LOCATION_TYPES_CITIES);
            }

            // Custom matches none of these branches, so the continent stored by the region picker
            // stays in GameSettings.
            if (R.id.btnWorld == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingAreaFilter)).getCheckedButtonId()) {
                geoQuizViewModel.getGameSettings().setLocationFilter(GameSettings.LOCATION_FILTER_WORLD);
            } else if (R.id.btnEurope == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingAreaFilter)).getCheckedButtonId()) {
                geoQuizViewModel.getGameSettings().setLocationFilter(GameSettings.LOCATION_FILTER_EUROPE);
            } else if (R.id.btnUSA == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingAreaFilter)).getCheckedButtonId()) {
                geoQuizViewModel.getGameSettings().setLocationFilter(GameSettings.LOCATION_FILTER_USA);
            }

            // Stores the same rounded value the screen displays, between -2.5 and 2.6.
            geoQuizViewModel.getGameSettings().setDifficulty(calculateDifficulty());

            // The slider value is truncated to an int before being stored as the time limit.
            geoQuizViewModel.getGameSettings().setTimeLimit((int)((Slider) view.findViewById(R.id.slider)).getValue());

            geoQuizViewModel.getGameSettings().setShowLocationNames(((Switch)view.findViewById(R.id.settingsShowLocationNamesSwitch)).isChecked());

            // Both panorama qualities go through the captcha helper, which gets the root view and
            // view model and handles the navigation; ABC needs neither.
            if (geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_STREETVIEW || geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_MAPILLARY_V4) {
                GeneralHelper.verifyCaptchaAndStartGame(getContext(), view, geoQuizViewModel, mFirebaseRemoteConfig);
            } else {
                try {
                    // Any exception from navigate is caught and ignored, which leaves the user on
                    // this screen.
                    Navigation.findNavController(view).navigate(R.id.abcGuessFragment);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sums four terms read from the widgets, caps the sum, floors it at 0 and shifts it by -2.5.
     * Example: slider 180, HD, World, names shown, Random gives time 0.5 - 180/900 = 0.3, sum 2*2
     * + 0.3 + 0 + 0 = 4.3, and a result of round(4.3 - 2.5, 2) = 1.8.
     */
    private double calculateDifficulty() {

        // Longer time limits lower the term: 0 gives 0.5, 450 gives 0 and 900 gives -0.5.
        double difficultyFactorTime = 0.5 - (((double)((Slider) view.findViewById(R.id.slider)).getValue() / 900));

        // GEOGUESS DIFFICULTY CALC
        double qualityFactor = 0.5;
        // Stays at 1 when Custom is selected, since only World raises it to 2.
        double restrictionFactor = 1d;
        double randomizationFactor = difficultyFactorTime;
        double visualHintsFactor = 0.0;
        double randomizationPenaltyFactor;

        // SD keeps the default quality factor of 0.5, HD uses 0 and ABC uses 0.75.
        if (R.id.btnHD == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).getCheckedButtonId()) {
            qualityFactor = 0;
        } else if (R.id.btnABC == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).getCheckedButtonId()) {
            qualityFactor = 0.75;
        }

        // The restriction factor multiplies only the playing-area penalty, so World doubles that
        // penalty and leaves the other terms unchanged.
        if (R.id.btnWorld == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingAreaFilter)).getCheckedButtonId()) {
            restrictionFactor = 2d;
        } else if (R.id.btnEurope == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingAreaFilter)).getCheckedButtonId()) {
            restrictionFactor = 1d;
        } else if (R.id.btnUSA == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingAreaFilter)).getCheckedButtonId()) {
            restrictionFactor = 1d;
        }

        // Hidden location names add 0.75; ABC always hits this case because selecting ABC forces
        // the switch off.
        visualHintsFactor = (((Switch)view.findViewById(R.id.settingsShowLocationNamesSwitch)).isChecked()) ? 0.0 : 0.75;

        // HD and SD use one penalty table, while ABC uses another and also zeroes the time term.
        if (R.id.btnHD == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).getCheckedButtonId()
                || R.id.btnSD == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).getCheckedButtonId()
        ) {
            if (R.id.btnPlayingAreaRandom == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                randomizationPenaltyFactor = 2;
            } else if (R.id.btnPlayingAreaCountrySide == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                randomizationPenaltyFactor = 2.5;
            } else if (R.id.btnPlayingAreaVillages == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                randomizationPenaltyFactor = 2d;
            } else if (R.id.btnPlayingAreaTowns == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                randomizationPenaltyFactor = 1.75d;
            } else if (R.id.btnPlayingAreaBigCities == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                randomizationPenaltyFactor = 1d;
            } else {
                // When no playing-area button is checked, the penalty is 0 and the restriction
                // factor has no effect.
                randomizationPenaltyFactor = 0;
            }
        } else {

            // The time limit does not count for ABC games
            randomizationFactor = 0;

            // Example for ABC with Big Cities and World: 1*2 + 0 + 0.75 + 0.75 = 3.5, which gives
            // 1.0 after the shift.
            if (R.id.btnPlayingAreaRandom == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                randomizationPenaltyFactor = 4;
            } else if (R.id.btnPlayingAreaCountrySide == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                randomizationPenaltyFactor = 2.5;
            } else if (R.id.btnPlayingAreaVillages == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                randomizationPenaltyFactor = 4;
            } else if (R.id.btnPlayingAreaTowns == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                randomizationPenaltyFactor = 2;
            } else if (R.id.btnPlayingAreaBigCities == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPlayingArea)).getCheckedButtonId()) {
                randomizationPenaltyFactor = 1;
            } else {
                randomizationPenaltyFactor = 0;
            }

        }

        // The highest possible sum before capping is ABC with Random or Villages on World: 4*2 + 0
        // + 0.75 + 0.75 = 9.5.
        double baseDifficulty =
                        (randomizationPenaltyFactor * restrictionFactor)
                        + randomizationFactor
                        + visualHintsFactor
                        + qualityFactor;

        // HD and SD are capped at 5.0, so they show at most 2.5, while ABC is capped at 5.1 and
        // can reach 2.6.
        double cap = 5;
        if (R.id.btnHD == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).getCheckedButtonId()
                || R.id.btnSD == ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).getCheckedButtonId()) {
           cap = 5.0;
        } else {
            cap = 5.1;
        }

        // Only the upper bound is applied here; a negative sum, possible with a long time limit,
        // is floored at 0 in the return expression.
        if (baseDifficulty > cap) baseDifficulty = cap;

        // Subtracting 2.5 centres the scale, so results run from -2.5 to 2.5, or up to 2.6 for
        // ABC.
        return round((baseDifficulty < 0 ? 0 : baseDifficulty) - 2.5,2);
    }

    /**
     * Rounds half up to the given number of decimal places by scaling with a power of ten. For
     * example 1.8 with two places becomes 180 and then 1.8. A negative place count throws
     * IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // The power of ten is truncated to a long, so a large place count overflows the factor.
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        // Math.round on a double rounds halves towards positive infinity, so -0.125 with two
        // places gives -0.12.
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Recomputes from the current widgets on each call, so it stays correct whichever listener
     * triggers it.
     */
    private void showDifficulty() {

        double difficulty = calculateDifficulty();
        String difficultyFormatted = GeneralHelper.getFormattedDifficulty(getContext(), difficulty);

        ((TextView) view.findViewById(R.id.textDifficulty)).setText(difficultyFormatted);

        // Only ABC can exceed 2.5, because the HD and SD cap stops at exactly 2.5, so red marks
        // the hardest ABC setups.
        if (difficulty > 2.5) {
           ((TextView) view.findViewById(R.id.textDifficulty)).setTextColor(Color.RED);
        } else {
           ((TextView) view.findViewById(R.id.textDifficulty)).setTextColor(ContextCompat.getColor(getContext(), R.color.grey_600));
        }
    }

    /**
     * Loads one rewarded ad for the given unit. Success stores it and enables the get-energy
     * button, and failure clears the stored ad and logs the error code and message to analytics.
     */
    protected void initRewardedGetEnergyAd(String adUnitId) {
        AdRequest adRequest = new AdRequest.Builder().build();

        // The load is asynchronous, and the callbacks use view, so this must run after
        // onCreateView.
        RewardedAd.load(getContext(), adUnitId,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        // The button becomes usable only at this point; the show callbacks disable
                        // it again once the ad has been used.
                        mRewardedGetEnergyAd = rewardedAd;
                        view.findViewById(R.id.buttonGetEnergy).setEnabled(true);
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Clearing the field makes a later tap on the button do nothing instead of
                        // showing a failed ad.
                        mRewardedGetEnergyAd = null;

                        Bundle eventParams = new Bundle();
                        eventParams.putString("source", loadAdError.getCode() + ": " + loadAdError.getMessage());
                        mFirebaseAnalytics.logEvent("ad_failed_to_load_rewarded", eventParams);

                        Log.i(TAG, "Ad failed to load: " + loadAdError.getMessage());
                    }
                });
    }

    /**
     * Shows the loaded ad once; showing or dismissing it disables the button and requests the next
     * ad, and a reward adds the remote-config energy amount and refreshes the energy-dependent
     * views.
     */
    private void showRewardedGetEnergyAd() {
        if (mRewardedGetEnergyAd != null) {
            mRewardedGetEnergyAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Once shown, an ad cannot be shown again, so the button stays disabled until
                    // the reload reaches onAdLoaded.
                    view.findViewById(R.id.buttonGetEnergy).setEnabled(false);

                    // Make sure a new ad is loaded for next round
                    initRewardedGetEnergyAd(getString(R.string.admob_unit_id_rewarded_geoguess_get_energy));
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {

                    Bundle eventParams = new Bundle();
                    eventParams.putString("source", adError.getCode() + ": " + adError.getMessage());
                    mFirebaseAnalytics.logEvent("ad_failed_to_show_rewarded", eventParams);

                    Log.i(TAG, "onAdFailedToShowFullScreenContent()");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Both showing and dismissal trigger a reload, so one viewing can start two
                    // load requests.
                    view.findViewById(R.id.buttonGetEnergy).setEnabled(false);

                    // Make sure a new ad is loaded for next round
                    initRewardedGetEnergyAd(getString(R.string.admob_unit_id_rewarded_geoguess_get_energy));
                }
            });
            // The energy added comes from remote config, not from the RewardItem's amount.
            mRewardedGetEnergyAd.show(getActivity(), new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {

                    // Reads the same remote key used for the button label, so the toast matches
                    // the amount shown on the button.
                    float energyAdReward = (float) mFirebaseRemoteConfig.getDouble(getString(R.string.remote_config_energy_ad_reward));
                    EnergyHelper.increaseEnergy(getContext(), energyAdReward);
                    Toast.makeText(getContext(), getString(R.string.text_earned_energy).replace("[[ENERGY_EARNED]]", EnergyHelper.format(energyAdReward)), Toast.LENGTH_SHORT).show();

                    // Refreshing the buttons after a reward can enable HD again once energy
                    // reaches the threshold.
                    updateBubbleText();
                    updatePanoramaStyleButtons();
                }
            });
        }
    }

    /**
     * Builds the quality explanation bubble from a shared first line plus one of three second
     * lines: pro with its end date, enough energy for one game, or not enough. The energy
     * placeholders are then filled in and the HTML is rendered with images.
     */
    private void updateBubbleText() {

        float currentEnergy = EnergyHelper.getEnergy(getContext());
        String currentEnergyFormatted = EnergyHelper.getEnergyString(getContext());

        String bubbleText = getString(R.string.text_panorama_quality_bubble_explanation_line1);
        // Pro users see the pro line whatever their energy, matching startGame, which never
        // charges pro users.
        if (EnergyHelper.isProVersion(getContext())) {
            bubbleText = bubbleText + getString(R.string.text_panorama_quality_bubble_explanation_line2c_pro).replace("[[PRO_UNTIL]]", EnergyHelper.getProUntilString(getContext()));
        } else {
            // The comparison uses the same ENERGY_PER_GAME constant that startGame deducts.
            if (currentEnergy >= Constants.ENERGY_PER_GAME) {
                bubbleText = bubbleText + getString(R.string.text_panorama_quality_bubble_explanation_line2a);
            } else {
                bubbleText = bubbleText + getString(R.string.text_panorama_quality_bubble_explanation_line2b);
            }
        }

        ((TextView)view.findViewById(R.id.bubbleText)).setText(GeneralHelper.fromHtmlWithImages(getContext(), bubbleText.replace("[[REQUIRED_ENERGY_PER_GAME]]", EnergyHelper.format(Constants.ENERGY_PER_GAME)).replace("[[CURRENT_ENERGY]]", currentEnergyFormatted)));
    }

    private void updatePanoramaStyleButtons() {
        // A non-pro user below 10 energy is forced onto SD with HD disabled and greyed. Anyone
        // else can use HD, and a player with fewer than three games played gets HD preselected.
        if (!(EnergyHelper.getEnergy(getContext()) >= 10.0F) && !EnergyHelper.isProVersion(getContext())) {
            ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).check(R.id.btnSD);
            view.findViewById(R.id.btnHD).setEnabled(false);
            ((Button)view.findViewById(R.id.btnHD)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_panorama_quality_hd_grey_small_svg, 0, 0);
        } else {
            // Forcing SD above, or preselecting HD below, fires the quality listener, so Custom,
            // the promotion box and the difficulty update as well.
            view.findViewById(R.id.btnHD).setEnabled(true);
            ((Button)view.findViewById(R.id.btnHD)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_panorama_quality_hd_small_svg, 0, 0);

            // Only special case
            if (SharedPrefUtils.getInt(getContext(), getString(R.string.shared_pref_games_played)) < 3) {
                ((MaterialButtonToggleGroup) view.findViewById(R.id.toggleGroupPanoramaQuality)).check(R.id.btnHD);
            }
        }
    }

    /**
     * The purchased item is not inspected; energy and pro status are read again from EnergyHelper.
     */
    public void onProductPurchased(String sku) {

        updateBubbleText();
        updatePanoramaStyleButtons();
    }

    /**
     * Left empty here, so views on this screen are refreshed only through onProductPurchased and
     * the reward callback.
     */
    @Override
    public void refreshView() {}

}
