/*
 * Builds the start screen from the activity's shared GeoQuizViewModel and wires its buttons. Five
 * buttons navigate to other screens through the NavController, two open the shop popup, and four
 * pass sign-in, achievements, leaderboard and sign-out to MainActivity. The welcome slider appears
 * only while the first-start flag in SharedPrefUtils is set, and closing it clears the flag.
 * refreshView redraws the sign-in state, name, XP and the energy or pro text from the view model
 * and helpers. It runs at the end of onCreateView, after sign-out and after a purchase.
 */
package net.garritec.geoquiz.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.activity.MainActivity;
import net.garritec.geoquiz.adapter.HomeAppPromotionViewPagerAdapter;
import net.garritec.geoquiz.adapter.WelcomeSliderAdapter;
import net.garritec.geoquiz.helper.EnergyHelper;
import net.garritec.geoquiz.helper.LevelHelper;
import net.garritec.geoquiz.helper.SharedPrefUtils;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

/**
 * Start screen: the player card with XP, energy and pro, Play Games sign-in, achievements and
 * leaderboard, the links to every other screen, the app promotions and, on the first start, the
 * welcome slides.
 */
public class HomeFragment extends BaseFragment {

    /**
     * The click listeners read this field when they fire, so it must be assigned before any of
     * them can run.
     */
    private View view;

    private GeoQuizViewModel geoQuizViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geoQuizViewModel = ViewModelProviders.of(getActivity()).get(GeoQuizViewModel.class);

        // The inherited shopDialog is created in onCreate, so it already exists by the time any
        // button on the view can be pressed.
        shopDialog = new Dialog(getContext());
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main_fragment_home, container, false);

        mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), "HomeFragment");

        // Each call pairs a button id with a navigation destination id, so adding another link
        // takes one more line here.
        navigateOnClick(R.id.buttonNewGame, R.id.newGameFragment);
        navigateOnClick(R.id.buttonMultiplayer, R.id.multiplayerFragment);
        navigateOnClick(R.id.buttonChallenges, R.id.challengesFragment);
        navigateOnClick(R.id.buttonCompetition, R.id.competitionFragment);
        navigateOnClick(R.id.buttonAbout, R.id.aboutFragment);

        // The shop and Go Pro buttons differ only in the flag passed to showShopPopup.
        view.findViewById(R.id.buttonShop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShopPopup(false);
            }
        });
        view.findViewById(R.id.buttonGoPro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShopPopup(true);
            }
        });

        // These four handlers cast the host activity to MainActivity, so a click inside any other
        // host activity throws ClassCastException.
        view.findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).startSignInIntent();
            }
        });
        view.findViewById(R.id.buttonAchievements).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showAchievements();
            }
        });
        view.findViewById(R.id.buttonLeaderboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showLeaderBoard(getString(R.string.leaderboard_total_xp));
            }
        });
        view.findViewById(R.id.buttonSignOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).signOut();
                // Clearing the player makes refreshView treat the user as signed out, so the
                // sign-in button shows again at once.
                geoQuizViewModel.setPlayer(null);
                refreshView();
            }
        });

        ((ViewPager2) view.findViewById(R.id.appPromotionViewPager)).setAdapter(
                new HomeAppPromotionViewPagerAdapter(getContext(), mFirebaseAnalytics));

        // The slider is set up only on a first start; later starts leave the welcome container at
        // its layout visibility.
        if (SharedPrefUtils.isFirstStart(getContext())) {
            view.findViewById(R.id.welcomeContainer).setVisibility(View.VISIBLE);
            ((ViewPager) view.findViewById(R.id.welcomeSlider)).setAdapter(new WelcomeSliderAdapter(getContext()));
            view.findViewById(R.id.welcomeCloseButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.findViewById(R.id.welcomeContainer).setVisibility(View.GONE);
                    // The flag is cleared only by this button, so a player who leaves without
                    // closing the slides sees them again on the next start.
                    SharedPrefUtils.setFirstStart(getContext(), false);
                }
            });
        }

        // Fills the player card right after wiring, so the card shows current values as soon as
        // the view appears.
        refreshView();
        return view;
    }

    /**
     * destinationId is final so the anonymous listener can capture it; the NavController is looked
     * up from the view at click time.
     */
    private void navigateOnClick(int buttonId, final int destinationId) {
        view.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.findNavController(view).navigate(destinationId);
            }
        });
    }

    /**
     * Shows the signed-in or signed-out state and the player card. Does nothing before the view
     * exists.
     */
    @Override
    public void refreshView() {
        if (view == null) {
            return;
        }
        // Signed in here means only that the view model holds a player. The two containers are
        // always toggled opposite to each other.
        boolean signedIn = geoQuizViewModel.getPlayer() != null;
        view.findViewById(R.id.signInButton).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.signedInContainer).setVisibility(signedIn ? View.VISIBLE : View.GONE);

        ((TextView) view.findViewById(R.id.textPlayerName)).setText(geoQuizViewModel.getPlayerName());
        ((TextView) view.findViewById(R.id.textXP)).setText(
                getString(R.string.text_home_xp).replace("[[XP]]", LevelHelper.getXPString(getContext())));
        // A pro player sees the pro expiry in the energy field instead of the energy balance; the
        // two never show together.
        if (EnergyHelper.isProVersion(getContext())) {
            ((TextView) view.findViewById(R.id.textEnergy)).setText(
                    getString(R.string.text_home_pro_until).replace("[[PRO_UNTIL]]", EnergyHelper.getProUntilString(getContext())));
        } else {
            ((TextView) view.findViewById(R.id.textEnergy)).setText(
                    getString(R.string.text_home_energy).replace("[[ENERGY]]", EnergyHelper.getEnergyString(getContext())));
        }
    }

    /**
     * Refreshes energy and pro after a purchase.
     */
    public void onProductPurchased(String sku) {
        // The sku is not read, so every purchase triggers the same full redraw.
        refreshView();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Ignores nextAnim and picks the enter or exit animation by direction for every transition
        // of this fragment.
        return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.nav_default_enter_anim : R.anim.nav_default_exit_anim);
    }
}
