package net.garritec.geoquiz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import net.garritec.geoquiz.activity.MainActivity;
import net.garritec.geoquiz.database.PlaceDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/**
 * Starts the app as its launcher does, with the game-server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GeoQuizTestBase {

    static {
        // Retrofit answers on the main thread only on an Android VM
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        GameServer.start(8765);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    @After
    public void closePlaceDatabase() throws Exception {
        Field instance = PlaceDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((PlaceDatabase) instance.get(null)).close();
            instance.set(null, null);
        }
    }

    protected MainActivity startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for answers that come from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    protected void click(int viewId) {
        View view = activity.findViewById(viewId);
        view.performClick();
        idle();
    }

    /** The fragment the navigation shows now. */
    protected Fragment shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
