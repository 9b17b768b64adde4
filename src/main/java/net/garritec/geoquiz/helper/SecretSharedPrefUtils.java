package net.garritec.geoquiz.helper;

import android.content.Context;

/**
 * The store of the energy balance and the pro expiry. It keeps them in the app's private
 * preferences file of SharedPrefUtils; a missing key reads as 0.
 */
public class SecretSharedPrefUtils {

    public static boolean hasKey(Context context, String key){
        return SharedPrefUtils.hasKey(context, key);
    }

    public static void putFloat(Context context, String key, float value){
        SharedPrefUtils.putFloat(context, key, value);
    }

    public static float getFloat(Context context, String key){
        return SharedPrefUtils.getFloat(context, key);
    }

    public static void putLong(Context context, String key, long value){
        SharedPrefUtils.putLong(context, key, value);
    }

    public static long getLong(Context context, String key){
        return SharedPrefUtils.getLong(context, key);
    }
}
