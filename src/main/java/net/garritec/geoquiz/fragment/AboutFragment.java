/*
 * Shows the app's about screen: the view is built from a layout, the app version is appended to
 * the label text already in that layout, and a button leads back to the home destination. Screen
 * views and the return tap are reported to the analytics instance that BaseFragment creates in
 * onCreate, so that call has to run before onCreateView.
 */
package net.garritec.geoquiz.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.helper.GeneralHelper;

public class AboutFragment extends BaseFragment {
    /**
     * Both arguments are ignored; the result is a plain new instance.
     */
    public static AboutFragment newInstance(String param1, String param2) {
        return new AboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.main_fragment_about, container, false);
        // Reports this screen to analytics each time the view is built; refreshView repeats the
        // same call.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), "AboutFragment");

        TextView textVersion = view.findViewById(R.id.textVersion);
        String version = GeneralHelper.getVersionName(getContext());
        // Appends the version after a space, so the layout's label text stays as the prefix.
        textVersion.setText(textVersion.getText() + " " + version);
        view.findViewById(R.id.returnHomeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates first, then logs the tap as a select-content event tagged with a fixed
                // item id.
                Navigation.findNavController(view).navigate(R.id.homeFragment);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "AboutToHomeLink");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });
        return view;
    }

    @Override
    public void refreshView() {
        mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), "AboutFragment");
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim is ignored; the enter or exit animation is chosen only from the enter flag.
        return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.nav_default_enter_anim : R.anim.nav_default_exit_anim);
    }
}
