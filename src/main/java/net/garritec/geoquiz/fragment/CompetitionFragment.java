/*
 * Shows the competition screen from a fixed layout. Apart from inflating that layout, it fetches
 * the activity-scoped view model, logs on refresh, plays the navigation enter and exit animations,
 * and forwards purchase ids to its child fragments.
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

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

public class CompetitionFragment extends BaseFragment {

    private static String TAG = "CompetitionFragment";

    private View view;
    private GeoQuizViewModel geoQuizViewModel;

    public CompetitionFragment() {
        // Required empty public constructor
    }

    public static CompetitionFragment newInstance() {
        return new CompetitionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        geoQuizViewModel = ViewModelProviders.of(getActivity()).get(GeoQuizViewModel.class);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main_fragment_competition, container, false);
        return view;
    }

    @Override
    public void refreshView() {
        Log.i(TAG, "refresh");
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Chooses the enter or exit animation from the enter flag alone and ignores transit and
        // nextAnim.
        return AnimationUtils.loadAnimation(getActivity(),
                enter ? R.anim.nav_default_enter_anim : R.anim.nav_default_exit_anim);
    }

    /**
     * Treats every child fragment as a ChallengeGroupFragment and passes the product id to each.
     */
    public void onProductPurchased(String sku) {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            ((ChallengeGroupFragment) fragment).onProductPurchased(sku);
        }
    }

}
