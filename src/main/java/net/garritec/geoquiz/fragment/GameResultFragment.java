/*
 * Shows the end-of-game screen from the activity's shared GeoQuizViewModel. While the view is
 * built, it first records a challenge result if the settings hold a current challenge. It then
 * fills the total score and adds one text line for each round that has a result. In a multiplayer
 * game it also shows the opponent's total and whether the player won, lost or drew. The rate
 * button opens the rating dialog, and the home button navigates to the home screen.
 */
package net.garritec.geoquiz.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.helper.ChallengesHelper;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.model.GameRoundResult;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

/**
 * Result of the finished game: the total score, each round's distance and score and, in a
 * multiplayer game, the opponent's total and the winner. A finished challenge is stored here, so
 * the season's next level opens.
 */
public class GameResultFragment extends BaseFragment {

    /**
     * Kept so the home button's listener can find the NavController from this view when it is
     * clicked.
     */
    private View view;

    private GeoQuizViewModel geoQuizViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so this screen reads the same game state that the game screens
        // filled in during play.
        geoQuizViewModel = ViewModelProviders.of(getActivity()).get(GeoQuizViewModel.class);
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main_fragment_game_result, container, false);

        mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), "GameResultFragment");

        // The result is recorded before any text is set, and only for a game that has a current
        // challenge.
        if (geoQuizViewModel.getGameSettings().getCurrentChallenge() != null) {
            ChallengesHelper.updateChallengeResult(getContext(), geoQuizViewModel);
        }

        ((TextView) view.findViewById(R.id.textTotalScore)).setText(getString(R.string.text_result_total_score)
                .replace("[[SCORE]]", "" + geoQuizViewModel.getTotalScore())
                .replace("[[MAX_SCORE]]", "" + geoQuizViewModel.getMaxScore()));

        LinearLayout roundResults = view.findViewById(R.id.roundResultsContainer);
        // Rounds are numbered from 1, not 0. A round whose lookup gives null adds no line, so
        // results for rounds 1 to 3 of 5 produce three lines.
        for (int round = 1; round <= geoQuizViewModel.getMaxGameRounds(); round++) {
            GameRoundResult roundResult = geoQuizViewModel.getGameRoundResults().get(round);
            if (roundResult != null) {
                TextView roundText = new TextView(getContext());
                // A round lost to the timer has the distance Integer.MAX_VALUE.
                String distance = roundResult.getDistance() == Integer.MAX_VALUE
                        ? getString(R.string.text_result_time_is_up)
                        : GeneralHelper.getFormattedDistance(roundResult.getDistance());
                // Each placeholder in the resource string is replaced in turn. For example, round
                // 2 with score 4500 fills [[ROUND]] with "2" and [[SCORE]] with "4500".
                roundText.setText(getString(R.string.text_result_round)
                        .replace("[[ROUND]]", "" + round)
                        .replace("[[DISTANCE]]", distance)
                        .replace("[[SCORE]]", "" + roundResult.getScore()));
                roundResults.addView(roundText);
            }
        }

        if (geoQuizViewModel.isMultiplayer()) {
            view.findViewById(R.id.multiplayerResultContainer).setVisibility(View.VISIBLE);
            int opponentTotalScore = geoQuizViewModel.getOpponentTotalScore();
            ((TextView) view.findViewById(R.id.textOpponentScore)).setText(getString(R.string.text_result_opponent_score)
                    .replace("[[OPPONENT]]", geoQuizViewModel.getGameSettings().getOpponentName())
                    .replace("[[SCORE]]", "" + opponentTotalScore));
            // Starts as a draw, and only a strictly higher or lower total changes it. Equal totals
            // such as 12000 against 12000 keep the draw text.
            int winnerText = R.string.text_result_draw;
            if (geoQuizViewModel.getTotalScore() > opponentTotalScore) {
                winnerText = R.string.text_result_won;
            } else if (geoQuizViewModel.getTotalScore() < opponentTotalScore) {
                winnerText = R.string.text_result_lost;
            }
            ((TextView) view.findViewById(R.id.textWinner)).setText(winnerText);
        }

        view.findViewById(R.id.buttonRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralHelper.createRatingDialog(getContext(), getActivity(), mFirebaseAnalytics, geoQuizViewModel)
                        .build().show();
            }
        });
        view.findViewById(R.id.returnHomeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.findNavController(view).navigate(R.id.homeFragment);
            }
        });
        return view;
    }

    /**
     * The screen is filled once in onCreateView, so a refresh request leaves it as it is.
     */
    @Override
    public void refreshView() {}

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Ignores nextAnim and picks the enter or exit animation by direction for every transition
        // of this fragment.
        return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.nav_default_enter_anim : R.anim.nav_default_exit_anim);
    }
}
