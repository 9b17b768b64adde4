/*
 * Feeds a list of Challenge items into a SequenceLayout, one step per challenge. getCount and
 * getItem read straight from the list given to the constructor. bindView labels each step with its
 * level and name, then either marks the current challenge as active with its difficulty in
 * italics, or shows a check mark and the score for a completed one.
 */
package net.garritec.geoquiz.adapter;

import android.content.Context;

import com.transferwise.sequencelayout.SequenceAdapter;
import com.transferwise.sequencelayout.SequenceStep;

import java.util.List;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.model.Challenge;

/**
 * Adapter for challenge View
 */

public class ChallengesAdapter extends SequenceAdapter<Challenge> {

    private static String TAG = "ChallengesAdapter";

    private Context context;
    private List<Challenge> challenges;

    public ChallengesAdapter(Context context, List<Challenge> challenges){
        this.context = context;
        this.challenges = challenges;
    }

    @Override
    public void bindView(SequenceStep view, Challenge item) {
        view.setAnchor("Level " + item.getLevel());
        view.setTitle(item.getName());

        // The current-challenge test comes first, so a challenge that is both current and
        // completed shows as active. A challenge that is neither gets no subtitle set here.
        if (item.isCurrentChallenge()) {
            view.setActive(true);
            view.setTitleTextAppearance(R.style.ChallengeActiveTitle);
            view.setSubtitle(
                    GeneralHelper.fromHtml("<i>" + GeneralHelper.getFormattedDifficulty(context, item.getDifficulty()) + "</i>"
                    ));
        } else if (item.isCompleted()) {
            view.setSubtitle("\u2713 " + GeneralHelper.getFormattedScore(item.getScore()) + " points");
        }
    }

    @Override
    public int getCount() {
        return challenges.size();
    }

    @Override
    public Challenge getItem(int position) {
        return challenges.get(position);
    }
}
