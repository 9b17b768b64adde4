/*
 * Navigator, registered as keep_state_fragment, that switches fragments without destroying them.
 * Each destination's fragment is tagged with its destination id. A navigate call detaches the
 * current primary fragment, then attaches the tagged fragment if it exists or creates and adds it,
 * and makes it the new primary fragment. Fragments therefore keep their state between visits. The
 * transaction is committed at once, so the next call sees the updated primary fragment.
 */
package net.garritec.geoquiz.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigator;
import androidx.navigation.fragment.FragmentNavigator;


@Navigator.Name("keep_state_fragment")
public final class KeepStateNavigatorJava extends FragmentNavigator {
    private final String TAG = "KeepStateNavigatorJava";
    private final Context context;
    private final FragmentManager manager;
    private final int containerId;

    public KeepStateNavigatorJava(Context context, FragmentManager manager, int containerId) {
        super(context, manager, containerId);
        this.context = context;
        this.manager = manager;
        this.containerId = containerId;
    }

    @Override
    public NavDestination navigate(Destination destination, Bundle args, NavOptions navOptions, Navigator.Extras navigatorExtras) {
        // The destination id as text is the tag used to find the same fragment instance on later
        // visits.
        String tag = String.valueOf(destination.getId());

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        boolean initialNavigate;
        Fragment currentFragment = manager.getPrimaryNavigationFragment();

        // Detach instead of remove so the current fragment keeps its state
        if (currentFragment != null) {
            transaction.detach(currentFragment);
            initialNavigate = false;
        } else {
            initialNavigate = true;
        }

        Fragment destFrag = manager.findFragmentByTag(tag);
        if (destFrag == null) {
            String className = destination.getClassName();
            Log.i("Fragment", className);
            destFrag = manager.getFragmentFactory().instantiate(context.getClassLoader(), className);
            transaction.add(containerId, destFrag, tag);
        } else {
            transaction.attach(destFrag);
        }

        transaction.setPrimaryNavigationFragment(destFrag);

        transaction.setReorderingAllowed(true);

        // commitNow applies the change immediately, so getPrimaryNavigationFragment and
        // findFragmentByTag see it on the next navigate.
        transaction.commitNow();
        // Returns the destination only on the first navigation. Later switches return null, which
        // tells the navigation library that no new back-stack entry was added.
        return initialNavigate ? destination : null;
    }
}
