/*
 * Static helpers used across the quiz app: they build Retrofit clients, load images, show error
 * toasts, convert HTML, read version data, sync billing purchases into stored flags and Pro state,
 * format distances and timers, and record finished games. Remote-config values gate the street
 * view features through the version, blocked-device, quota and captcha checks, and the same class
 * fills the shop and ranking dialogs. The class holds no state of its own; several methods use the
 * application context from GeoQuizApplication.getContext() rather than their argument.
 * reportGameResult and checkStreetViewQuota write to shared preferences, so each call has a
 * lasting effect beyond its return value.
 */
package net.garritec.geoquiz.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.navigation.Navigation;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.activity.MainActivity;
import net.garritec.geoquiz.api.GeoQuizAPI;
import net.garritec.geoquiz.application.GeoQuizApplication;
import net.garritec.geoquiz.model.GameResult;
import net.garritec.geoquiz.model.GameSettings;
import net.garritec.geoquiz.model.MultiplayerResult;
import net.garritec.geoquiz.model.PlayerInfo;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class GeneralHelper {
    /**
     * Log tag shared by every Log call in this class.
     */
    private static String TAG = "GeneralHelper";

    /**
     * Hashes the string's bytes in the platform default charset and formats the digest as exactly
     * 32 lowercase hex digits. The signum 1 makes BigInteger read the digest as unsigned, and
     * %032x left-pads with zeros, so a digest beginning with byte 0x0a still yields "0a…" rather
     * than a 31-character string.
     */
    public static  String md5(String value) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(value.getBytes());
        return String.format("%032x", new BigInteger(1, md.digest()));
    }

    /**
     * Reads a generated resource id by field name from an R inner class such as R.string.class or
     * R.id.class. The fields are static, so the object passed to getInt is ignored. A missing name
     * or any reflection failure returns -1.
     */
    public static int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // locale
    public static Locale getCurrentLocale(Context context){
        // From API 24 the configuration holds a locale list, and its first entry is the primary
        // locale. Older versions only expose the single deprecated locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Resolves an ad unit id stored as a string resource looked up by name. An unknown name makes
     * getResId return -1, and getString then throws Resources.NotFoundException.
     */
    public static String getFinalAdId(Context context,  String adIdResourceName) {
        return context.getString(GeneralHelper.getResId(adIdResourceName, R.string.class));
    }

    /**
     * Builds a client with a Gson converter for JSON bodies and an OkHttp client that logs
     * traffic.
     */
    public static Retrofit buildServiceAPI(String baseUrl) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        // BODY level logs request and response lines, headers and full bodies, so the
        // Authorization header is masked on the next line.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // keep credentials out of the logs
        logging.redactHeader("Authorization");

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();
    }

    /**
     * The scalars converter lets API methods declare plain String or primitive bodies. The default
     * OkHttp client is used, with no logging.
     */
    public static Retrofit buildStringServiceAPI(String baseUrl) {
        return new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .build();
    }

    /**
     * Configured the same way as buildStringServiceAPI: a scalars converter and the default
     * client.
     */
    public static Retrofit buildMapillaryAPI(String baseUrl) {
        return new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build();
    }



    /**
     * Loads a path or URL into the view with a 10000 ms (10 s) timeout. A spinning placeholder
     * shows while loading and image_not_found shows on failure.
     */
    public static void glide(Context context, ImageView container, String imgPath) {
        Glide.with(context)
                .load(imgPath)
                .apply(new RequestOptions().timeout(10000))
                .placeholder(GeneralHelper.getImagePlaceholder(GeoQuizApplication.getContext()))
                .error(R.drawable.image_not_found)
                .into(container);
    }

    /**
     * Variant for layouts with their own progress bar, so no placeholder is set. The listener
     * hides the spinner on both outcomes.
     */
    public static void glide(Context context, ImageView container, ProgressBar progressSpinner, String imgPath) {
        Glide.with(context)
                .load(imgPath)
                .apply(new RequestOptions().timeout(10000))
                .error(R.drawable.image_not_found)
                .listener(new RequestListener<Drawable>() {
                    // Returning false leaves Glide to apply the error drawable to the target as
                    // usual.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressSpinner.setVisibility(ProgressBar.INVISIBLE);
                        return false;
                    }

                    // Returning false lets Glide still place the loaded drawable into the target.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressSpinner.setVisibility(ProgressBar.INVISIBLE);
                        return false;
                    }
                })
                .into(container);
    }

    /**
     * The detail message only goes to the log; the user always sees the generic connection error
     * text. A null throwable message is logged as the text "null".
     */
    public static void handleError(Context context, String message, Throwable t) {
        Log.w(TAG, message + ": " + t.getMessage());
        Toast.makeText(context, context.getString(R.string.global_error_loading_data_check_connection), Toast.LENGTH_LONG).show();
    }

    /**
     * Same as above without a throwable: the message is logged and the toast stays generic.
     */
    public static void handleError(Context context, String message) {
        Log.w(TAG, message);
        Toast.makeText(context, context.getString(R.string.global_error_loading_data_check_connection), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the generic connection error toast and logs nothing.
     */
    public static void handleError(Context context) {
        Toast.makeText(context, context.getString(R.string.global_error_loading_data_check_connection), Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike handleError, this shows the caller's message itself to the user as well as logging
     * it.
     */
    public static void handleErrorUser(Context context, String message) {
        Log.w(TAG, message);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static String getAbsoluteImageSrc(String imgPath){
        return null;
    }

    /**
     * Concatenates the base URL resource, the size segment, a slash and the path. For example,
     * size "300" and path "a.jpg" give base + "300/a.jpg", so the base string must end with any
     * separator it needs.
     */
    public static String getAbsoluteImageSrc(String imgPath, String size){
        return GeoQuizApplication.getContext().getString(R.string.global_img_base_url)+size+"/"+imgPath;
    }

    /**
     * Looks a drawable up by name in the app package. getIdentifier returns 0 for an unknown name,
     * and getDrawable(0, …) then throws Resources.NotFoundException.
     */
    public static Drawable getDrawable(String img){
        Context context = GeoQuizApplication.getContext();
        int resourceId = context.getResources().getIdentifier(img, "drawable",
                GeoQuizApplication.getContext().getPackageName());
        return context.getResources().getDrawable(resourceId, null);
    }

    public static Drawable getDrawable(int resId){
        return GeoQuizApplication.getContext().getResources().getDrawable(resId, null);
    }

    /**
     * Creates a new animated spinner for each call, so several image views never share one
     * drawable. It is built from the application context, not the argument.
     */
    public static Drawable getImagePlaceholder(Context context) {
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(GeoQuizApplication.getContext());
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        // start() is required; a CircularProgressDrawable that is never started draws a static
        // arc.
        circularProgressDrawable.start();
        return circularProgressDrawable;
    }

    /**
     * Saturation 0 renders the image in greyscale and 1 leaves its colours unchanged. A filter is
     * set in both cases, so re-enabling replaces the grey filter with an identity one rather than
     * clearing it.
     */
    public static void greyFade(ImageView imageView, boolean isDisabled) {
        ColorMatrix matrix = new ColorMatrix();
        if(isDisabled) {
            matrix.setSaturation(0);
        } else {
            matrix.setSaturation(1);
        }
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(filter);
    }

    /**
     * Posts a feedback message with the user id, a timestamp in Constants.TIME_STAMP_FORMAT
     * (default locale, current time) and the device's ANDROID_ID. The call is asynchronous and its
     * outcome is only logged; the caller gets no result.
     */
    public static void sendAppFeedback(String userId, String message, Context context, GeoQuizAPI api) {
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();

        DateFormat dateFormat = new SimpleDateFormat(Constants.TIME_STAMP_FORMAT);
        String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        Call<String> callFeedback = api.postFeedback(getAuth(), userId, dateFormat.format(date), message, deviceId);
        callFeedback.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.i(TAG, "Response: +" + response.toString());
                Log.i(TAG, "Response: +" + response.message());
                Log.i(TAG, "Response: +" +response.body());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.i(TAG, t.getMessage());
            }
        });
    }

    /**
     * Produces the "Basic <base64(user:password)>" header value passed to every GeoQuizAPI call in
     * this class.
     */
    public static String getAuth() {
        return Credentials.basic("geoquiz_user", "API_PASSWORD_PLACEHOLDER");
    }

    /**
     * API 24+ needs an explicit mode; LEGACY keeps the blank-line spacing between block elements
     * that the older one-argument call produced.
     */
    public static Spanned fromHtml(String html){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else{
            //noinspection deprecation
            return Html.fromHtml(html);
        }
    }

    /**
     * Returns spanned text with embedded svg (energy, xp, advantage, pro and arrow icons)
     *
     * @param context context of text
     * @param html htmlCode
     * @return spanned text
     */
    public static Spanned fromHtmlWithImages(final Context context, String html) {
        // Maps the img src names this app embeds in its HTML strings to bundled drawables. Any
        // other name returns null, and the HTML parser then uses its own default image instead.
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                int resId;
                if (source.equals("energy.svg")) {
                    resId = R.drawable.icon_energy_svg;
                } else if (source.equals("xp.svg")) {
                    resId = R.drawable.icon_xp_svg;
                } else if (source.equals("advantage.svg")) {
                    resId = R.drawable.icon_advantage_svg;
                } else if (source.equals("pro.svg")) {
                    resId = R.drawable.icon_pro_svg;
                } else if (source.equals("arrow_up.svg")) {
                    resId = R.drawable.icon_arrow_up;
                } else if (source.equals("arrow_down.svg")) {
                    resId = R.drawable.icon_arrow_down;
                } else if (source.equals("arrow_draw.svg")) {
                    resId = R.drawable.icon_arrow_draw;
                } else {
                    return null;
                }
                Drawable d = context.getResources().getDrawable(resId, null);
                // ImageSpan draws inside the drawable's bounds, so without setting them to the
                // intrinsic size the icon would have zero size and not appear.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        };

        // COMPACT mode separates block elements with a single newline, so inline icons sit closer
        // to their surrounding text than in fromHtml above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT, imageGetter, null);
        } else{
            //noinspection deprecation
            return Html.fromHtml(html, imageGetter, null);
        }
    }

    /**
     * Returns an empty string when there is no package manager or the package lookup fails.
     */
    public static String getVersionName(Context context) {
        PackageInfo pInfo = null;
        String result = "";
        try {
            PackageManager manager = context.getPackageManager();
            if (manager != null) {
                pInfo = manager.getPackageInfo(context.getPackageName(), 0);
                result = pInfo.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * The fallback is Long.MAX_VALUE, so a failed lookup never counts as older than the required
     * version in checkAppVersion. versionCode is the deprecated int field, widened to long.
     */
    public static long getVersionCode(Context context) {
        PackageInfo pInfo = null;
        long result = Long.MAX_VALUE;
        try {
            PackageManager manager = context.getPackageManager();
            if (manager != null) {
                pInfo = manager.getPackageInfo(context.getPackageName(), 0);
                result = pInfo.versionCode;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Rebuilds entitlement flags from the billing client's current purchases. The context must be
     * a MainActivity, because unknown purchased SKUs are handed to its consumePurchase. A null
     * result or null list does nothing.
     */
    public static void synchronizePurchases(Context context, Purchase.PurchasesResult result) {
        if(result != null && result.getPurchasesList() != null) {
            boolean allSeasons = false;
            boolean season2 = false;
            boolean season3 = false;
            boolean season4 = false;
            boolean proLifetime = false;
            // The flags only become true here. A SKU absent from the list leaves its flag false,
            // and for the season SKUs false is never written back.
            for (Purchase purchase : result.getPurchasesList()) {
                Log.i(TAG, "purchased: " + purchase.getSku() + " - " + purchase.getPurchaseState() + " - " + new Date(purchase.getPurchaseTime()).toLocaleString() + purchase.getOriginalJson());
                // This brace-less if covers the whole else-if chain, so purchases in any other
                // state (pending, for example) are neither flagged nor consumed.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    if (purchase.getSku().equals("challenge_all_seasons")) {
                        allSeasons = true;
                    } else if (purchase.getSku().equals("challenge_season_2")) {
                        season2 = true;
                    } else if (purchase.getSku().equals("challenge_season_3")) {
                        season3 = true;
                    } else if (purchase.getSku().equals("challenge_season_4")) {
                        season4 = true;
                    } else if (purchase.getSku().equals("pro_upgrade_1_lifetime")) {
                        proLifetime = true;
                    } else { // consume non-subscription purchases
                        ((MainActivity) context).consumePurchase(purchase);
                    }
            }

            // The four season SKUs are saved only when present; see synchronizePurchase for why a
            // false flag changes nothing.
            GeneralHelper.synchronizePurchase(context, allSeasons, "challenge_all_seasons");
            GeneralHelper.synchronizePurchase(context, season2, "challenge_season_2");
            GeneralHelper.synchronizePurchase(context, season3, "challenge_season_3");
            GeneralHelper.synchronizePurchase(context, season4, "challenge_season_4");

            // register Pro Lifetime
            if (proLifetime && EnergyHelper.getProUntilDate(GeoQuizApplication.getContext()).getTime() < new Date(Long.MAX_VALUE).getTime()) {
                // Lifetime Pro is encoded as a pro-until time of Long.MAX_VALUE. It is
                // re-registered when a lifetime purchase exists but the stored date is lower, for
                // example after a reinstall.
                Log.i(TAG, "purchase: re-activate Pro Lifetime");
                Calendar calendarFuture = Calendar.getInstance();
                calendarFuture.setTime(new Date(Long.MAX_VALUE));
                EnergyHelper.registerPro(context, calendarFuture.getTime());
            } else if (!proLifetime && EnergyHelper.getProUntilDate(GeoQuizApplication.getContext()).getTime() >= new Date(Long.MAX_VALUE).getTime()) {
                // A stored maximum date without a lifetime purchase is reset to the minimum date,
                // which removes Pro. A finite, time-limited Pro date is left untouched by both
                // branches.
                Log.i(TAG, "purchase: de-activate Pro Lifetime");
                Calendar calendarPast = Calendar.getInstance();
                calendarPast.setTime(new Date(Long.MIN_VALUE));
                EnergyHelper.registerPro(context, calendarPast.getTime());
            }
        }
    }

    /**
     * Only persists true. A false flag is a no-op, so a purchase saved earlier stays unlocked.
     */
    public static void synchronizePurchase(Context context, boolean purchaseExists, String sku) {
        if(purchaseExists) {
            SharedPrefUtils.savePurchase(context, sku, true);
        }
    }

    /**
     * Linear search that returns the first entry whose SKU matches, or null if none does. The list
     * itself must be non-null.
     */
    public static SkuDetails findSku(List<SkuDetails> skuDetailsList, String sku) {
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * Haversine great-circle distance in kilometres on a sphere of radius 6371 km. For example,
     * (0,0) to (0,1) gives sin(0.0087266)² ≈ 7.615e-5, whose square root and arcsine are ≈
     * 0.0087266; times 12742 that is ≈ 111.19 km.
     */
    public static double calcDistance(LatLng startCoords, LatLng endCoords){
        double earthRadius = 6371; // km
        double radLon1 = Math.toRadians(startCoords.longitude);
        double radLon2 = Math.toRadians(endCoords.longitude);
        double radLat1 = Math.toRadians(startCoords.latitude);
        double radLat2 = Math.toRadians(endCoords.latitude);
        return 2 * earthRadius *
                Math.asin(Math.sqrt(
                        Math.pow(Math.sin((radLat2 - radLat1) / 2), 2)
                                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin((radLon2 - radLon1) / 2), 2)));
    }

    /**
     * Integer.MAX_VALUE, or anything over 50000 km, prints "-". Under 1 km the value is shown in
     * whole metres, otherwise in kilometres with two decimals, followed by miles. For example,
     * 0.4567 gives "457 m (0.28 mi)" and 12.3456 gives "12.35 km (7.67 mi)". The decimal separator
     * follows the default locale.
     */
    public static String getFormattedDistance(double distanceKm) {
        String distance;
        if (distanceKm == Integer.MAX_VALUE || distanceKm > 50000) {
            distance = "-";
        } else {
            DecimalFormat df = new DecimalFormat("0.00");
            if (distanceKm < 1) {
                // Switches the pattern to whole numbers for metres; DecimalFormat rounds
                // half-even, so 456.7 m prints as 457.
                df.applyPattern("0");
                distance = df.format(distanceKm * 1000) + " m";
            } else {
                distance = df.format(distanceKm) + " km";
            }
            distance = distance + " (" + getFormattedMiles(distanceKm) + ")";
        }
        return distance;
    }

    /**
     * Plain decimal form with no grouping separators.
     */
    public static String getFormattedScore(int score) {
        return score+"";
    }

    public static String getFormattedMiles(double distanceKm) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Divides by the kilometres per mile to get miles; for example, 12.3456 / 1.609344 ≈
        // 7.6713, which prints as "7.67 mi".
        return df.format(distanceKm/1.6093440057765) + " mi";
    }

    /**
     * Formats a number of seconds as minutes and zero-padded seconds, so 125 gives "2:05". Minutes
     * never roll over into hours: 3725 gives "62:05".
     */
    public static String getFormattedTimer(int secondsTotal) {
        int minutes = secondsTotal / 60;
        int seconds = secondsTotal % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Post-game bookkeeping, run in this order: bump the stored games-played count, add this
     * game's score to the stored total, push XP to the leaderboard, grant energy, and for
     * non-challenge games upload the result. The gamesPlayed argument is sent to the server and is
     * separate from the stored counter incremented here.
     */
    public static void reportGameResult(Context context, GeoQuizViewModel geoQuizViewModel, int gamesPlayed, FirebaseRemoteConfig firebaseRemoteConfig) {
        int numberOfGames = SharedPrefUtils.getInt(context, context.getString(R.string.shared_pref_games_played));
        numberOfGames++;
        SharedPrefUtils.putInt(context, context.getString(R.string.shared_pref_games_played), numberOfGames);
        int newTotalScore = SharedPrefUtils.getInt(context, context.getString(R.string.shared_pref_total_score)) + geoQuizViewModel.getTotalScore();
        // The new total goes through LevelHelper rather than straight to preferences, and the
        // leaderboard submission below reads XP back through LevelHelper.getXP.
        LevelHelper.setTotalScore(context,newTotalScore);

        // submit XP to leaderboard
        if(GoogleSignIn.getLastSignedInAccount(GeoQuizApplication.getContext()) != null)
            Games.getLeaderboardsClient(context, GoogleSignIn.getLastSignedInAccount(GeoQuizApplication.getContext()))
                    .submitScore(context.getString(R.string.leaderboard_total_xp), LevelHelper.getXP(GeoQuizApplication.getContext()));

        // Energy is calculated for every game but only added for non-Pro players.
        float energyEarned = EnergyHelper.calculateEnergyEarned(context, geoQuizViewModel, firebaseRemoteConfig);
        if(!EnergyHelper.isProVersion(context))
            EnergyHelper.increaseEnergy(context,energyEarned);

        // Only games without a current challenge are uploaded. Stored stats, XP and energy above
        // are updated for every game.
        if(geoQuizViewModel.getGameSettings().getCurrentChallenge() == null) {// don't submit challenges to API
            GameResult gameResult = new GameResult(geoQuizViewModel.getGameSettings(), geoQuizViewModel.getGameRoundResults());
            // send Google Player ID
            if (geoQuizViewModel.getPlayer() != null) {
                // The Play Games player id and name are used when signed in; otherwise the
                // alternative name fills both fields.
                gameResult.setPlayerID(geoQuizViewModel.getPlayer().getPlayerId());
                gameResult.setPlayerName(geoQuizViewModel.getPlayer().getDisplayName());
            } else {
                gameResult.setPlayerID(geoQuizViewModel.getPlayerAlternativeName());
                gameResult.setPlayerName(geoQuizViewModel.getPlayerAlternativeName());
            }

            // set multiplayer elo
            if(geoQuizViewModel.isMultiplayer()) {
                // The same rating function is called twice with the roles swapped: own rating,
                // opponent rating, own score, opponent score for us, then the reverse for the
                // opponent.
                Integer newOwnElo = EloHelper.calculate2PlayersRating(geoQuizViewModel.getGameSettings().getOwnElo(), geoQuizViewModel.getGameSettings().getOpponentElo(),  geoQuizViewModel.getTotalScore(), geoQuizViewModel.getOpponentTotalScore());
                Integer newOpponentElo = EloHelper.calculate2PlayersRating(geoQuizViewModel.getGameSettings().getOpponentElo(), geoQuizViewModel.getGameSettings().getOwnElo(), geoQuizViewModel.getOpponentTotalScore(), geoQuizViewModel.getTotalScore());
                MultiplayerResult result = new MultiplayerResult(newOwnElo, newOpponentElo, geoQuizViewModel.getTotalScore(), geoQuizViewModel.getOpponentTotalScore());
                gameResult.setMultiplayerResult(result);
            }

            // A fresh client without the logging interceptor is built on every call.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.global_api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            GeoQuizAPI geoQuizAPI = retrofit.create(GeoQuizAPI.class);

            // The Pro flag is sent as 1 or 0. Both callbacks are empty, so the upload is
            // fire-and-forget and failures are silently dropped.
            Call<String> callGameResult = geoQuizAPI.reportGameResult(GeneralHelper.getAuth(), gameResult, EnergyHelper.isProVersion(context)?1:0, gamesPlayed);
            callGameResult.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Passes when the installed version code is at least the remote-config minimum. A missing key
     * reads as 0 and so passes. A mismatch logs a version_mismatch analytics event carrying both
     * numbers before returning false.
     */
    public static boolean checkAppVersion(Context context, FirebaseAnalytics firebaseAnalytics, FirebaseRemoteConfig firebaseRemoteConfig) {
        long actualVersion = getVersionCode(context);
        long requiredVersion = firebaseRemoteConfig.getLong(context.getString(R.string.remote_config_streetview_min_app_version));
        if (actualVersion < requiredVersion) {
            Bundle bundle = new Bundle();
            bundle.putLong("version_actual", actualVersion);
            bundle.putLong("version_req", requiredVersion);
            firebaseAnalytics.logEvent("version_mismatch", bundle);
            return false;
        }
        return true;
    }

    /**
     * Checks whether this device's ANDROID_ID appears in the remote-config blocked-device string.
     * Matching is plain substring containment over the whole configured text.
     */
    public static boolean isBlockedDevice(Context context, FirebaseRemoteConfig firebaseRemoteConfig) {
        String deviceId = Settings.Secure.getString(GeoQuizApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceIds = firebaseRemoteConfig.getString(context.getString(R.string.remote_config_streetview_blocked_devices));
        return deviceIds.contains(deviceId);
    }

    /**
     * Checks the street view quota and also consumes one slot when it grants. Calling it without
     * then creating an instance still counts. A disabled feature returns false before any stored
     * value is touched.
     */
    public static boolean checkStreetViewQuota(Context context, FirebaseRemoteConfig firebaseRemoteConfig) {
        Log.i(TAG, "checkStreetViewQuota");
        if(!firebaseRemoteConfig.getBoolean(context.getString(R.string.remote_config_streetview_enabled))) {
            return false;
        }

        long lastCreationDate = SharedPrefUtils.getLong(context, "streetview_instance_creation_date");
        long creationAmount = SharedPrefUtils.getLong(context, "streetview_instance_creation_amount");
        // Maximum number of instances per 24-hour window, taken from remote config and narrowed to
        // int.
        int maxInstancesPer24h = (int) firebaseRemoteConfig.getLong(context.getString(R.string.remote_config_streetview_max_instances_per_24h));

        // A stored date of 0 means no instance has been recorded yet. That instance starts the
        // window with a count of 1.
        if(lastCreationDate == 0) { //first instance
            Log.i(TAG, "First instance");
            SharedPrefUtils.putLong(context, "streetview_instance_creation_date", (new Date()).getTime());
            SharedPrefUtils.putLong(context, "streetview_instance_creation_amount", 1);
            return true;
        } else if (new Date().getTime() - lastCreationDate >= 86400000) { // new 24h - quota reset
            Log.i(TAG, "New Quota: " +new Date().getTime()+" - "+lastCreationDate+"- "+(new Date().getTime() - lastCreationDate >= 86400000));
            SharedPrefUtils.putLong(context, "streetview_instance_creation_date", (new Date()).getTime());
            SharedPrefUtils.putLong(context, "streetview_instance_creation_amount", 1);
            return true;
        } else if (creationAmount < maxInstancesPer24h) { // old window - but below max amount
            Log.i(TAG, "Quota remaining (amount: "+creationAmount+ " / "+maxInstancesPer24h+")");
            SharedPrefUtils.putLong(context, "streetview_instance_creation_amount", creationAmount+1);
            return true;
        } else {                       // old window - quota reached
            Log.i(TAG, "Quota reached");
            return false;
        }
    }

    /**
     * Maps a difficulty value to a label. Values above 2.5 are extremely difficult, above 1.5 very
     * hard, above 0.5 hard, below -2.5 very easy, below -1.5 easy, below -0.5 medium easy, and
     * -0.5 to 0.5 inclusive is medium. The checks run top to bottom, so 0.5 stays medium and 0.6
     * becomes hard.
     */
    public static String getFormattedDifficulty(Context context, double difficulty) {
        String difficultyText = context.getString(R.string.global_difficulty_medium);

        if(difficulty > 2.5) {
            difficultyText = context.getString(R.string.global_difficulty_extremely_difficult);
        } else if(difficulty > 1.5) {
            difficultyText = context.getString(R.string.global_difficulty_very_hard);
        } else if(difficulty > 0.5) {
            difficultyText = context.getString(R.string.global_difficulty_hard);
        } else if(difficulty < -2.5) {
            difficultyText = context.getString(R.string.global_difficulty_very_easy);
        } else if(difficulty < -1.5) {
            difficultyText = context.getString(R.string.global_difficulty_easy);
        } else if(difficulty < -0.5) {
            difficultyText = context.getString(R.string.global_difficulty_medium_easy);
        }
        return difficultyText;
    }

    /**
     * Returns an unbuilt dialog builder; the caller must build and show it. With a threshold of 5,
     * only a five-star rating counts as positive and leads to the store link, while lower ratings
     * open the feedback form handled below.
     */
    public static RatingDialog.Builder createRatingDialog(final Context context, final Activity activity, final FirebaseAnalytics firebaseAnalytics, final GeoQuizViewModel geoQuizViewModel) {
        return new RatingDialog.Builder(context)
                .threshold(5)
                .title(context.getResources().getString(R.string.rating_dialog_text))
                .titleTextColor(R.color.black)
                .positiveButtonText(context.getResources().getString(R.string.rating_dialog_positive_button))
                .negativeButtonText(context.getResources().getString(R.string.rating_dialog_negative_button))
                .positiveButtonTextColor(R.color.grey_500)
                .negativeButtonTextColor(R.color.grey_500)
                .formTitle(context.getResources().getString(R.string.rating_dialog_form_title))
                .formHint(context.getResources().getString(R.string.rating_dialog_form_hint))
                .formSubmitText(context.getResources().getString(R.string.rating_dialog_form_submit))
                .formCancelText(context.getResources().getString(R.string.rating_dialog_form_cancel))
                .ratingBarColor(R.color.colorAccent)
                .playstoreUrl(context.getResources().getString(R.string.url_play_store))
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        // A logging client is built for each submission. The thank-you toast is
                        // shown right after the asynchronous send is queued, without waiting for a
                        // server reply.
                        GeoQuizAPI api = GeneralHelper.buildServiceAPI(context.getString(R.string.global_api_base_url)).create(GeoQuizAPI.class);
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "FeedbackSent");
                        firebaseAnalytics.logEvent("post_score", bundle);
                        sendAppFeedback(geoQuizViewModel.getUserId(), feedback, context, api);
                        Toast.makeText(context, context.getResources().getString(R.string.rating_dialog_form_thank_you), Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Starts a street view or other game by navigating to the matching fragment. A reCAPTCHA check
     * comes first only when the game uses street view quality and remote config requires a
     * captcha; otherwise it navigates at once.
     */
    public static void verifyCaptchaAndStartGame(Context context, View view, final GeoQuizViewModel geoQuizViewModel, FirebaseRemoteConfig firebaseRemoteConfig) {
        if((geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_STREETVIEW && firebaseRemoteConfig.getBoolean(context.getString(R.string.remote_config_streetview_captcha_required))) ) {

            // Both listeners run on the main thread's executor because the success path performs
            // UI navigation.
            SafetyNet.getClient(context).verifyWithRecaptcha(context.getString(R.string.recaptcha_key))
                    .addOnSuccessListener(ContextCompat.getMainExecutor(GeoQuizApplication.getContext()),
                            new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                                @Override
                                public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                                    // Indicates communication with reCAPTCHA service was
                                    // successful.
                                    String userResponseToken = response.getTokenResult();
                                    // The token is only checked for being non-empty. An empty
                                    // token logs and leaves the user on the current screen.
                                    if (!userResponseToken.isEmpty()) {
                                        Log.i(TAG, "Captcha Token passed");
                                        // Navigation errors are swallowed, for example when the
                                        // view is no longer attached or the destination isn't
                                        // reachable from the current screen.
                                        try {
                                            if(geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_STREETVIEW) {
                                                Navigation.findNavController(view).navigate(R.id.streetViewFragment);
                                            } else {
                                                Navigation.findNavController(view).navigate(R.id.mapillaryFragment);
                                            }
                                        } catch (Exception e) {}
                                    } else {
                                        Log.i(TAG, "Captcha Token empty");
                                    }
                                }
                            })

                    .addOnFailureListener(ContextCompat.getMainExecutor(GeoQuizApplication.getContext()),
                            new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Failures are only logged, by status code for API errors; the user
                            // stays where they are with no message.
                            if (e instanceof ApiException) {
                                // An error occurred when communicating with the
                                // reCAPTCHA service. Refer to the status code to
                                // handle the error appropriately.
                                ApiException apiException = (ApiException) e;
                                int statusCode = apiException.getStatusCode();
                                Log.d(TAG, "Captcha Validation Error1: "+CommonStatusCodes.getStatusCodeString(statusCode));
                            } else {
                                // A different, unknown type of error occurred.
                                Log.d(TAG, "Captcha Validation Error2: "+ e.getMessage());
                            }
                        }
                    });
        } else {
            Log.i(TAG, "Captcha Token not needed");
            // Same navigation as the captcha success path, with errors swallowed in the same way.
            try {
                if(geoQuizViewModel.getGameSettings().getQuality() == GameSettings.QUALITY_STREETVIEW) {
                    Navigation.findNavController(view).navigate(R.id.streetViewFragment);
                } else {
                    Navigation.findNavController(view).navigate(R.id.mapillaryFragment);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Appends the store price to each known shop button's label as "text (price)". Buttons missing
     * from the dialog layout are skipped, and a null list does nothing.
     */
    public static void updateShopDialogPrices(Dialog shopDialog, MainActivity mainActivity, List<SkuDetails> skuDetailsList) {
        if(skuDetailsList!= null) {
            for(SkuDetails sku :skuDetailsList) {
                if("energy_100".equals(sku.getSku())) {
                    Button buttonPurchase100 = shopDialog.findViewById(R.id.buttonPurchase100);
                    if (buttonPurchase100 != null) {
                        buttonPurchase100.setText(GeneralHelper.fromHtml(mainActivity.getString(R.string.text_buy_100_energy) + " (" + sku.getPrice() + ")"));
                    }
                } else if("energy_250".equals(sku.getSku())) {
                    Button buttonPurchase250 = shopDialog.findViewById(R.id.buttonPurchase250);
                    if (buttonPurchase250 != null) {
                        buttonPurchase250.setText(GeneralHelper.fromHtml(mainActivity.getString(R.string.text_buy_250_energy) + " (" + sku.getPrice() + ")"));
                    }
                } else if("energy_500".equals(sku.getSku())) {
                    Button buttonPurchase500 = shopDialog.findViewById(R.id.buttonPurchase500);
                    if (buttonPurchase500 != null) {
                        buttonPurchase500.setText(GeneralHelper.fromHtml(mainActivity.getString(R.string.text_buy_500_energy) + " (" + sku.getPrice() + ")"));
                    }
                }  else if("pro_upgrade_1_week".equals(sku.getSku())) {
                    Button buttonPro1Week = shopDialog.findViewById(R.id.buttonPro1Week);
                    if (buttonPro1Week != null) {
                        buttonPro1Week.setText(GeneralHelper.fromHtml(mainActivity.getString(R.string.text_buy_unlimited_1_week) + " (" + sku.getPrice() + ")"));
                    }
                } else if("pro_upgrade_1_month".equals(sku.getSku())) {
                    Button buttonPro1Month = shopDialog.findViewById(R.id.buttonPro1Month);
                    if (buttonPro1Month != null) {
                        buttonPro1Month.setText(GeneralHelper.fromHtml(mainActivity.getString(R.string.text_buy_unlimited_1_month) + " (" + sku.getPrice() + ")"));
                    }
                } else if("pro_upgrade_1_lifetime".equals(sku.getSku())) {
                    Button buttonProLifetime = shopDialog.findViewById(R.id.buttonProLifetime);
                    if (buttonProLifetime != null) {
                        buttonProLifetime.setText(GeneralHelper.fromHtml(mainActivity.getString(R.string.text_buy_unlimited_lifetime) + " (" + sku.getPrice() + ")"));
                    }
                } else if("challenge_all_seasons".equals(sku.getSku())) {
                    Button buttonUnlockAll = shopDialog.findViewById(R.id.buttonUnlockAll);
                    if (buttonUnlockAll != null) {
                        buttonUnlockAll.setText(GeneralHelper.fromHtml(mainActivity.getString(R.string.text_unlock_all_seasons_button) + " (" + sku.getPrice()+")"));
                    }
                } else if("challenge_season_2".equals(sku.getSku()) || "challenge_season_3".equals(sku.getSku()) || "challenge_season_4".equals(sku.getSku())) {
                    Button buttonUnlockCurrent = shopDialog.findViewById(R.id.buttonUnlockCurrent);
                    if (buttonUnlockCurrent != null) {
                        buttonUnlockCurrent.setText(GeneralHelper.fromHtml(mainActivity.getString(R.string.text_unlock_only_this_season_button) + " (" + sku.getPrice()+")"));
                    }
                }
            }
        }
    }

    /**
     * BlurMaskFilter is not applied under hardware acceleration, so the view is switched to a
     * software layer first. The blur radius is a third of the text size, so 42 px text blurs with
     * a radius of 14.
     */
    public static void makeTextBlurry(TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        float blurryAmount = textView.getTextSize() / 3;
        BlurMaskFilter filter = new BlurMaskFilter(blurryAmount, BlurMaskFilter.Blur.NORMAL);
        textView.getPaint().setMaskFilter(filter);
    }

    /**
     * Removes the blur filter but keeps the view on a software layer.
     */
    public static void undoTextBlurry(TextView textView) {
        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        textView.getPaint().setMaskFilter(null);
    }

    /**
     * Jumps the camera without animation to a fixed centre and zoom for each region filter. Any
     * unlisted filter value gets the wide default world view.
     */
    public static void moveMap(GoogleMap gmap, int mapLocationFilter) {
        switch (mapLocationFilter) {
            case GameSettings.LOCATION_FILTER_EUROPE:
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.0, 10.0), 2.8f));
                break;
            case GameSettings.LOCATION_FILTER_USA:
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.0, -95.0), 3f));
                break;
            case GameSettings.LOCATION_FILTER_ASIA:
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.0, 90.0), 1f));
                break;
            case GameSettings.LOCATION_FILTER_AFRICA:
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0.0, 20.0), 2.5f));
                break;
            case GameSettings.LOCATION_FILTER_SOUTH_AMERICA:
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-25.0, -60.0), 2.7f));
                break;
            case GameSettings.LOCATION_FILTER_NORTH_AMERICA:
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.0, -105.0), 2f));
                break;
            case GameSettings.LOCATION_FILTER_OCEANIA:
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-20.0, 140.0), 2.5f));
                break;
            default:
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(20.0, -20.0), 1f));
                break;
        }
    }

    /**
     * Shows the ranking dialog at once with its spinner while the multiplayer ranking loads in the
     * background. The top five entries fill rows 0 to 4. The last list entry goes in an extra row
     * when the current player is not among the top five and that entry has played at least one
     * multiplayer game.
     */
    public static void showRankingDialog(final Dialog rankingDialog, Context context, final GeoQuizViewModel geoQuizViewModel) {
        rankingDialog.setContentView(R.layout.part_fragment_ranking);
        Retrofit retrofit = buildServiceAPI(context.getString(R.string.global_api_base_url));
        GeoQuizAPI api = retrofit.create(GeoQuizAPI.class);
        Call<List<PlayerInfo>> call = api.getMultiplayerRanking(GeneralHelper.getAuth(), geoQuizViewModel.getPlayerId());
        call.enqueue(new Callback<List<PlayerInfo>>() {
            @Override
            public void onResponse(Call<List<PlayerInfo>> call, Response<List<PlayerInfo>> response) {
                // A missing body is routed to onFailure, so the user gets the generic connection
                // toast and the spinner stays visible.
                if (response.body() == null) {
                    onFailure(call, new Exception(response.message()));
                    return;
                }
                rankingDialog.findViewById(R.id.rankingDialogSpinner).setVisibility(View.GONE);
                boolean currentPlayerFound = false;
                // Fills at most five rows, fewer if the list is shorter. The |= keeps
                // currentPlayerFound true once any row matches the current player.
                for (int i=0;i<5 && i<response.body().size();i++ ) {
                    currentPlayerFound |= updateRankingRow(rankingDialog, geoQuizViewModel, i, response.body().get(i));
                }
                if (!currentPlayerFound && !response.body().isEmpty() && response.body().get(response.body().size()-1).getMultiplayerPlayed() > 0 ) {
                    rankingDialog.findViewById(R.id.rankingRow100).setVisibility(View.VISIBLE);
                    rankingDialog.findViewById(R.id.rankingRow100Divider).setVisibility(View.VISIBLE);
                    updateRankingRow(rankingDialog, geoQuizViewModel, 100, response.body().get(response.body().size()-1));
                } else {
                    rankingDialog.findViewById(R.id.rankingRow100).setVisibility(View.GONE);
                }
                rankingDialog.findViewById(R.id.rankingTable).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<List<PlayerInfo>> call, Throwable t) {
                GeneralHelper.handleError(GeoQuizApplication.getContext());
            }
        });
        // Closing restores the spinner and hides the table, so the next time the dialog is shown
        // it starts in its loading state.
        ImageView closeImg = rankingDialog.findViewById(R.id.closeImg);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rankingDialog.findViewById(R.id.rankingDialogSpinner).setVisibility(View.VISIBLE);
                rankingDialog.findViewById(R.id.rankingTable).setVisibility(View.GONE);
                rankingDialog.dismiss();
            }
        });

        // The transparent window background lets the layout's own background shape show without
        // the default dialog frame.
        rankingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rankingDialog.show();
    }

    /**
     * Fills one ranking row and reports whether its entry is the current player. The row view is
     * found by the id name "rankingRow" plus the number, for example rankingRow0 or rankingRow100.
     * The player id from the view model must be non-null.
     */
    private static boolean updateRankingRow(Dialog rankingDialog, GeoQuizViewModel geoQuizViewModel, int rankingNum, PlayerInfo player) {
        final View row = rankingDialog.findViewById(getResId("rankingRow"+rankingNum, R.id.class));
        // Top rows show their position plus one. The extra row shows the server rank plus one, so
        // rank 41 prints as "#42".
        if(rankingNum == 100) {
            ((TextView)row.findViewById(R.id.textPlace)).setText("#"+(player.getMultiplayerRank()+1));
        } else {
            ((TextView)row.findViewById(R.id.textPlace)).setText("#"+(rankingNum + 1));
        }
        ((TextView)row.findViewById(R.id.textPlayerName)).setText(player.getPlayerName());
        ((TextView)row.findViewById(R.id.textPlayerElo)).setText(player.getMultiplayerElo()+"");

        // The avatar is fetched asynchronously through the Play Games players client only when
        // someone is signed in. A player with no icon keeps the layout's default image.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(GeoQuizApplication.getContext());
        if(account != null) {
            Games.getPlayersClient(GeoQuizApplication.getContext(), account).loadPlayer(player.getPlayerId()).addOnSuccessListener(new OnSuccessListener<AnnotatedData<Player>>() {
                @Override
                public void onSuccess(AnnotatedData<Player> playerAnnotatedData) {
                    Uri imageUri = playerAnnotatedData.get().getIconImageUri();
                    if(imageUri != null) {
                        ImageManager im = ImageManager.create(GeoQuizApplication.getContext());
                        im.loadImage((ImageView)row.findViewById(R.id.playerIcon), imageUri);
                    }
                }
            });
        }
        if(geoQuizViewModel.getPlayerId().equals(player.getPlayerId())) {
            return true;
        }
        return false;
    }

    /**
     * Rasterizes a vector drawable at its intrinsic pixel size, tints it and wraps the bitmap for
     * use as a map marker icon. A drawable whose intrinsic width or height is not positive makes
     * createBitmap throw.
     */
    public static BitmapDescriptor vectorToBitmap(Resources resources, @DrawableRes int id, @ColorInt int color) {
        Drawable vectorDrawable = ResourcesCompat.getDrawable(resources, id, null);
        Bitmap bitmap = Bitmap.createBitmap(
                vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the vector would draw at size zero or only partly.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        DrawableCompat.setTint(vectorDrawable, color);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
