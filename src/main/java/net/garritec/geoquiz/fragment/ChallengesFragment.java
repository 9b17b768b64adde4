/*
 * Lists the challenge groups. onCreate parses the raw challenges JSON into ChallengeGroup objects,
 * and onCreateView adds one ChallengeGroupFragment per group as a child fragment inside a
 * container. Purchase results reach those children through onProductPurchased.
 */
package net.garritec.geoquiz.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.model.ChallengeGroup;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

public class ChallengesFragment extends BaseFragment {

    private static String TAG = "ChallengesFragment";

    private List<ChallengeGroup> challengeGroups;
    private View view;
    private GeoQuizViewModel geoQuizViewModel;

    public ChallengesFragment() {
        // Required empty public constructor
    }

    public static ChallengesFragment newInstance() {
        return new ChallengesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Gson gson = new Gson();
        String jsonInput = inputStreamToString(
                getContext().getResources().openRawResource(R.raw.challenges));
        // TypeToken keeps the generic ArrayList<ChallengeGroup> type that erasure would otherwise
        // drop, so Gson builds ChallengeGroup elements.
        Type listType = new TypeToken<ArrayList<ChallengeGroup>>() {
        }.getType();
        challengeGroups = gson.fromJson(jsonInput, listType);

        geoQuizViewModel = ViewModelProviders.of(getActivity()).get(GeoQuizViewModel.class);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main_fragment_challenges, container, false);
        // Removes children left from an earlier view, so the loop below does not add a second card
        // for each group when the view is recreated.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }

        for (ChallengeGroup challengeGroup : challengeGroups) {
            // Each card is added in its own transaction and tagged with its group name.
            getChildFragmentManager().beginTransaction().add(R.id.challengeGroupsContainer,
                    ChallengeGroupFragment.newInstance(challengeGroup),
                    challengeGroup.getName()).commit();
        }

        return view;
    }

    @Override
    public void refreshView() {
        Log.i(TAG, "refresh");
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return AnimationUtils.loadAnimation(getActivity(),
                enter ? R.anim.nav_default_enter_anim : R.anim.nav_default_exit_anim);
    }

    /**
     * Reads the whole stream with a single read sized by available() and decodes the bytes with
     * the platform default charset. try-with-resources closes the stream, and an IOException
     * yields null.
     */
    public String inputStreamToString(InputStream inputStream) {
        try (inputStream) {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer, 0, size);
            return new String(buffer);
        } catch (IOException e) {
            // unreadable resource yields null
        }
        return null;
    }

    /**
     * Forwards a purchased product id to every child card, and each card decides for itself
     * whether it unlocks.
     */
    public void onProductPurchased(String sku) {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            ((ChallengeGroupFragment) fragment).onProductPurchased(sku);
        }
    }

}
