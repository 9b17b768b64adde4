/*
 * Manages the player's energy balance and pro end time, both kept through SecretSharedPrefUtils
 * under string-resource keys. initialize seeds the balance once, increaseEnergy adjusts it with a
 * floor of zero, and handlePurchase maps product IDs to energy grants or pro extensions. Pro state
 * is a stored end time in milliseconds that isProVersion compares with now, with Long.MAX_VALUE
 * marking lifetime. calculateEnergyEarned turns a game's total score into energy using per-10k
 * rates from Firebase Remote Config.
 */
package net.garritec.geoquiz.helper;

import android.content.Context;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.model.GameSettings;
import net.garritec.geoquiz.viewmodel.GeoQuizViewModel;

public class EnergyHelper {
    private static final String TAG = "EnergyHelper";

    public static void initialize(Context context) {
        // Runs only when no energy value is stored yet, so an existing balance is never reset. A
        // player without a games-played entry starts with 20; one who has that entry starts with
        // 10.
        if (!SecretSharedPrefUtils.hasKey(context, context.getString(R.string.shared_pref_energy))) {
            if (!SharedPrefUtils.hasKey(context, context.getString(R.string.shared_pref_games_played))) {
                SecretSharedPrefUtils.putFloat(context, context.getString(R.string.shared_pref_energy), 20);
            } else {
                SecretSharedPrefUtils.putFloat(context, context.getString(R.string.shared_pref_energy), 10);
            }
        }
    }

    /**
     * Negative amounts spend energy; a result below zero is stored as 0, so spending 15 from 10
     * leaves 0, not -5.
     */
    public static void increaseEnergy(Context context, float amountPlus) {
        float amountTotal = getEnergy(context) + amountPlus;
        if (amountTotal < 0) {
            amountTotal = 0;
        }
        SecretSharedPrefUtils.putFloat(context, context.getString(R.string.shared_pref_energy), amountTotal);
    }

    public static void registerPro(Context context, Date proUntilDate) {
        Log.i(TAG, "registerPro: "+ new SimpleDateFormat("dd.MM.yyyy hh:mm:ss").format(proUntilDate));

        SecretSharedPrefUtils.putLong(context, context.getString(R.string.shared_pref_pro_until), proUntilDate.getTime());
    }

    public static String getProUntilString(Context context) {
        // Long.MAX_VALUE is the marker written by the lifetime purchase and is shown as text
        // instead of a date.
        if (new Date(SecretSharedPrefUtils.getLong(context,context.getString(R.string.shared_pref_pro_until))).getTime() == Long.MAX_VALUE) {
            return context.getString(R.string.text_pro_unlimited);
        } else {
            return new SimpleDateFormat("dd.MM.yyyy").format(new Date(SecretSharedPrefUtils.getLong(context, context.getString(R.string.shared_pref_pro_until))));
        }
    }

    public static Date getProUntilDate(Context context) {
        return new Date(SecretSharedPrefUtils.getLong(context, context.getString(R.string.shared_pref_pro_until)));
    }

    /**
     * Pro needs a stored end time that still lies after now; an expired end time keeps the key but
     * reads as not pro.
     */
    public static boolean isProVersion(Context context) {
        return SecretSharedPrefUtils.hasKey(context, context.getString(R.string.shared_pref_pro_until)) &&
                SecretSharedPrefUtils.getLong(context, context.getString(R.string.shared_pref_pro_until)) > Calendar.getInstance().getTime().getTime();
    }

    public static float getEnergy(Context context) {
        return SecretSharedPrefUtils.getFloat(context, context.getString(R.string.shared_pref_energy));
    }

    /**
     * Shows at most one decimal: 12.0 shows as 12, and 7.46 shows as 7.5.
     */
    public static String getEnergyString(Context context) {
        return new DecimalFormat("#.#").format(getEnergy(context));
    }

    public static String format(float value) {
        return new DecimalFormat("#.#").format(value);
    }

    public static String formatTwoDigits(float value) {
        return new DecimalFormat("#.##").format(value);
    }

    public static float calculateEnergyEarned(Context context, GeoQuizViewModel viewModel, FirebaseRemoteConfig firebaseRemoteConfig) {
        float energyPer10k;
        int score;
        // The image source set in the game settings picks the Remote Config rate; any source other
        // than Street View or Mapillary v4 falls to the abc rate.
        if (viewModel.getGameSettings().getQuality() == GameSettings.QUALITY_STREETVIEW) {
            energyPer10k = (float)firebaseRemoteConfig.getDouble(context.getString(R.string.remote_config_energy_per_10k_streetview));
            score = viewModel.getTotalScore();
        } else if (viewModel.getGameSettings().getQuality() == GameSettings.QUALITY_MAPILLARY_V4) {
            energyPer10k = (float)firebaseRemoteConfig.getDouble(context.getString(R.string.remote_config_energy_per_10k_mapillary));
            score = viewModel.getTotalScore();
        } else {
            energyPer10k = (float)firebaseRemoteConfig.getDouble(context.getString(R.string.remote_config_energy_per_10k_abc));
            score = viewModel.getTotalScore();
        }

        // Energy scales linearly with score: at a rate of 1 per 10k, a 23500-point game earns
        // 2.35.
        return energyPer10k * (score / 10000F);
    }

    public static void handlePurchase(Context context, String productId) {
        Log.i(TAG, "handlePurchase");
        if (Constants.ENERGY_100_SKU.equals(productId)) {
            // Energy packs grant more than the number in their product ID: 100 gives 110, 250
            // gives 300, and 500 gives 600.
            increaseEnergy(context, 110);
        } else if (Constants.ENERGY_250_SKU.equals(productId)) {
            increaseEnergy(context, 300);
        } else if (Constants.ENERGY_500_SKU.equals(productId)) {
            increaseEnergy(context, 600);
        } else if (Constants.PRO_1_WEEK_SKU.equals(productId)) {
            Calendar calendar = Calendar.getInstance();
            // An active pro period is extended from its current end, so buying a week with 3 days
            // left gives 10 days; an expired or missing one counts from now.
            if (EnergyHelper.isProVersion(context)) {
                calendar.setTime(EnergyHelper.getProUntilDate(context));
            }
            calendar.add(Calendar.DAY_OF_MONTH, 7);

            EnergyHelper.registerPro(context, calendar.getTime());
        } else if (Constants.PRO_1_MONTH_SKU.equals(productId)) {
            Calendar calendar = Calendar.getInstance();
            if (EnergyHelper.isProVersion(context)) {
                calendar.setTime(EnergyHelper.getProUntilDate(context));
            }
            calendar.add(Calendar.MONTH, 1);

            EnergyHelper.registerPro(context, calendar.getTime());
        } else if (Constants.PRO_LIFETIME_SKU.equals(productId)) {
            Calendar calendar = Calendar.getInstance();
            // Lifetime stores Long.MAX_VALUE milliseconds, which getProUntilString detects and
            // shows as unlimited.
            calendar.setTime(new Date(Long.MAX_VALUE));

            EnergyHelper.registerPro(context, calendar.getTime());
        }
    }
}
