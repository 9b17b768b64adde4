package net.garritec.geoquiz;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import net.garritec.geoquiz.activity.MainActivity;
import net.garritec.geoquiz.database.PlaceDatabase;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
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

    protected ActivityController<MainActivity> controller;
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

    /** Puts a server that answers every request with status 500 in the game server's place, until it is stopped. */
    protected static HttpServer serveErrors() throws IOException {
        GameServer.start(8765).stop();
        HttpServer errors = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        errors.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        errors.start();
        return errors;
    }

    /** Sets one remote config value beside the app's other defaults. */
    protected void setRemoteConfig(String name, String value) throws Exception {
        Map<String, Object> values = new HashMap<>();
        try (XmlResourceParser parser = activity.getResources().getXml(R.xml.remote_config_defaults)) {
            String key = null;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("key")) {
                    key = parser.nextText();
                } else if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("value")) {
                    values.put(key, parser.nextText());
                }
            }
        }
        values.put(name, value);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
    }

    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Recreates the activity, as a rotation does. */
    protected void recreate() {
        controller.recreate();
        activity = controller.get();
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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

    /** Answers the sign-in screen that the app opened at its start with the given account. */
    protected void signIn(String playerId, String name) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInAccount.EXTRA_ACCOUNT, new GoogleSignInAccount(playerId, name)));
        idle();
    }

    protected GeoQuizViewModel viewModel() {
        return ViewModelProviders.of(activity).get(GeoQuizViewModel.class);
    }

    /** The fragment the navigation shows now. */
    protected Fragment shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The guess map of the game screen. */
    protected GoogleMap googleMap() {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    /** Taps the map exactly at the given position and makes the guess. */
    protected void guess(LatLng position) {
        MapView mapView = activity.findViewById(R.id.mapView);
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(position, 4f));
        tapMap(mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        click(R.id.makeGuessButton);
    }

    /** Taps the map at the given position, as a finger would, to within a pixel. */
    protected void tapMap(LatLng position) {
        Point point = googleMap().getProjection().toScreenLocation(position);
        tapMap(point.x, point.y);
    }

    private void tapMap(float x, float y) {
        MapView mapView = activity.findViewById(R.id.mapView);
        assertTrue(mapView.getWidth() > 0);
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Goes on to the next round or the result, through the one-time ad notice when it comes up. */
    protected void nextRound() {
        activity.findViewById(R.id.nextRoundButton).performClick();
        idle();
        confirmDialog();
    }

    /** Presses OK in the dialog that is showing, if any. */
    protected static void confirmDialog() {
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }
}
