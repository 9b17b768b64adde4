/*
 * Covers the home screen: the sign-in flow (cancelled, explicit, then silent on the next start),
 * the achievements and leaderboard buttons, and sign-out. It also covers navigation to the
 * competition and about screens and back, the welcome slides that show only on a first start, and
 * the promotion card that opens a store link. A second startApp within one test builds a new
 * activity in the same Robolectric application, so stored preferences and the signed-in account
 * carry over like a second launch.
 */
package net.garritec.geoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;

import net.garritec.geoquiz.fragment.AboutFragment;
import net.garritec.geoquiz.fragment.CompetitionFragment;
import net.garritec.geoquiz.fragment.HomeFragment;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.helper.SharedPrefUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends GeoQuizTestBase {

    @Test
    public void signInShowsAchievementsAndXpLeaderboardThenSignOut() {
        startApp();
        // the first start asks to sign in; cancelled, the player stays signed out
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result carries no data, so no account is set and the sign-in button stays
        // visible.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInButton).getVisibility());

        click(R.id.signInButton);
        signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The account goes back in the GoogleSignInAccount.EXTRA_ACCOUNT extra, which is how the
        // app reads a successful sign-in.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInAccount.EXTRA_ACCOUNT, new GoogleSignInAccount("p1", "Alice")));
        idle();
        assertEquals("Alice", ((TextView) activity.findViewById(R.id.textPlayerName)).getText().toString());

        // the next start signs in silently
        startApp();
        // A null next-started activity shows that this start launched no sign-in screen, because
        // the stored account was used silently.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Alice", ((TextView) activity.findViewById(R.id.textPlayerName)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.signInButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonAchievements).getVisibility());

        click(R.id.buttonAchievements);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        String xpBoard = activity.getString(R.string.leaderboard_total_xp);
        // The score is submitted straight through the games client, so the intent started by the
        // leaderboard button can be checked for that same value.
        Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).submitScore(xpBoard, 1234);
        click(R.id.buttonLeaderboard);
        assertEquals(1234, shadowOf(activity).getNextStartedActivityForResult().intent.getLongExtra(xpBoard, -1));

        click(R.id.buttonSignOut);
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.signedInContainer).getVisibility());
        // Once signed out, the name falls back to a text starting with "Player" in place of the
        // account name.
        assertTrue(((TextView) activity.findViewById(R.id.textPlayerName)).getText().toString().startsWith("Player"));
    }

    @Test
    public void competitionAndAboutOpenAndReturnHome() {
        startApp();

        click(R.id.buttonCompetition);
        assertTrue(shownFragment() instanceof CompetitionFragment);
        // Back pops the navigation stack to home; idle lets the fragment transaction run before
        // the check.
        activity.onBackPressed();
        idle();
        assertTrue(shownFragment() instanceof HomeFragment);

        click(R.id.buttonAbout);
        assertTrue(shownFragment() instanceof AboutFragment);
        // The about screen's text ends with a space and the app's version name.
        assertTrue(((TextView) activity.findViewById(R.id.textVersion)).getText().toString()
                .endsWith(" " + GeneralHelper.getVersionName(activity)));
        click(R.id.returnHomeButton);
        assertTrue(shownFragment() instanceof HomeFragment);
    }

    @Test
    public void welcomeSlidesOnFirstStartOnlyAndPromotionOpensStore() {
        startApp();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcomeContainer).getVisibility());
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.welcomeSlider)).getAdapter().getCount());
        click(R.id.welcomeCloseButton);
        assertEquals(View.GONE, activity.findViewById(R.id.welcomeContainer).getVisibility());
        // Closing the slides also clears the stored first-start flag, which is what hides them on
        // the next start below.
        assertFalse(SharedPrefUtils.isFirstStart(activity));

        ViewPager2 promotions = activity.findViewById(R.id.appPromotionViewPager);
        // A ViewPager2's first child is its internal RecyclerView, and its first view holder is
        // the first promotion card.
        RecyclerView cards = (RecyclerView) promotions.getChildAt(0);
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.appPromotionButton).performClick();
        assertEquals("market://details?id=net.garritec.placesbeen",
                shadowOf(activity).getNextStartedActivity().getDataString());

        startApp();
        assertEquals(View.GONE, activity.findViewById(R.id.welcomeContainer).getVisibility());
    }

    @Test
    public void noWelcomeSlidesAfterAGame() {
        // A games-played count of 1 is stored before any start, so even a first launch skips the
        // slides.
        SharedPrefUtils.putInt(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(R.string.shared_pref_games_played), 1);
        startApp();
        assertEquals(View.GONE, activity.findViewById(R.id.welcomeContainer).getVisibility());
    }
}
