/*
 * Starts a game, opens its result screen and submits a two-star rating with typed feedback. It
 * then waits until GameServer has received a form carrying that text, the player's user id and the
 * device id. The received forms are read from a private GameServer field through reflection.
 */
package net.garritec.geoquiz;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;


import com.codemybrainsout.ratingdialog.RatingDialog;

import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

public class RatingTest extends GeoQuizTestBase {

    @Test
    public void lowRatingFeedbackReachesServer() throws Exception {
        startApp();
        GeoQuizViewModel viewModel = viewModel();
        viewModel.startNewGame();
        activity.navController.navigate(R.id.gameResultFragment);
        idle();

        click(R.id.buttonRate);
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        dialog.getRatingBarView().setRating(2);
        // nanoTime makes the text unique, so a form left over from an earlier run cannot satisfy
        // the wait.
        String text = "Too hard " + System.nanoTime();
        ((EditText) dialog.findViewById(R.id.dialog_rating_feedback)).setText(text);
        dialog.getFormSumbitTextView().performClick();

        // The stand-in keeps the feedback it was sent and answers no read of it.
        Field field = GameServer.class.getDeclaredField("feedback");
        field.setAccessible(true);
        // The unchecked cast relies on the field holding a list of form maps. The check polls it
        // because the form may reach the server after the click returns.
        List<Map<String, String>> feedback = (List<Map<String, String>>) field.get(GameServer.start(8765));
        waitFor(() -> feedback.stream().anyMatch(form -> text.equals(form.get("feedback"))
                && viewModel.getUserId().equals(form.get("user_id")) && "test-device".equals(form.get("android_id"))));
    }
}
