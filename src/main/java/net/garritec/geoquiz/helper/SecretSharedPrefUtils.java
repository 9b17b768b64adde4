package net.garritec.geoquiz.helper;

import android.content.Context;

/**
 * Private preferences file for the energy balance and the pro expiry, kept apart from the general
 * settings in SharedPrefUtils. A missing key reads as 0.
 */
public class SecretSharedPrefUtils {
    private static final String NAME = "GuessWhereSecretSharedPref";

    public static boolean hasKey(Context context, String key){
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).contains(key);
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
}
