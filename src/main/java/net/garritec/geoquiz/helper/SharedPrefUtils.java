/*
 * Stores and reads app values in one private SharedPreferences file named by NAME, through typed
 * put/get pairs plus first-start and purchase helpers. Every write goes through apply(), which
 * updates the in-memory preferences at once and writes to disk in the background, so a get right
 * after a put sees the new value. The int, float and long getters return 0 for a missing key, so
 * hasKey is the way to tell a value that was never stored from a stored zero.
 */
package net.garritec.geoquiz.helper;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

import net.garritec.geoquiz.R;

public class SharedPrefUtils {
    /**
     * Every method opens this same file, so changing the name makes all previously saved values
     * unreachable.
     */
    private static final String NAME = "GuessWhereSharedPref";

    public static void putInt(Context context, String key, int value){
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static boolean hasKey(Context context, String key){
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).contains(key);
    }

    /**
     * A missing key and a stored 0 both come back as 0 here.
     */
    public static int getInt(Context context, String key){
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void putFloat(Context context, String key, float value){
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putFloat(key, value).apply();
    }

    public static float getFloat(Context context, String key){
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getFloat(key, 0f);
    }

    public static void putLong(Context context, String key, long value){
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key){
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(key, 0);
    }

    public static void putString(Context context, String key, String value){
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultString){
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defaultString);
    }

    public static void putBoolean(Context context, String key, boolean value){
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue){
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    /**
     * Writes the flag, then always overwrites first_start_date with the current time and returns
     * that Date, so each call resets the recorded date.
     */
    public static Date setFirstStart(Context context, boolean val){
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean("first_start", val).apply();
        return setFirstStartDate(context);
    }

    public static Date setFirstStartDate(Context context){
        Date date = Calendar.getInstance().getTime();
        // Stored as milliseconds since the epoch; getLong(context, "first_start_date") passed to
        // new Date(value) gives the same moment back.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putLong("first_start_date", date.getTime()).apply();
        return date;
    }

    /**
     * True only when the flag was never set to false (a missing flag counts as true) and the
     * games-played count, whose key comes from a string resource, is missing or 0; for example, a
     * missing flag with 3 games played gives false.
     */
    public static boolean isFirstStart(Context context){
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean("first_start", true) &&
                context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(context.getString(R.string.shared_pref_games_played), 0) == 0;
    }

    /**
     * The SKU id is itself the key, in the same file as every other value, so a SKU equal to
     * another key would overwrite that value.
     */
    public static void savePurchase(Context context, String skuId, boolean purchased){
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(skuId, purchased).apply();
    }

    public static boolean hasPurchased(Context context, String skuId){
        // Unknown SKUs read as not purchased.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(skuId, false);
    }
}
