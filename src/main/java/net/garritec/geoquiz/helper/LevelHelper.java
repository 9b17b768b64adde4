/*
 * Derives experience points from the stored lifetime total score, and writes that total.
 */
package net.garritec.geoquiz.helper;

import android.content.Context;

import java.text.DecimalFormat;

import net.garritec.geoquiz.R;

public class LevelHelper {

    public static int getXP(Context context) {
        // Integer division drops the remainder: a stored total of 12345 gives 123 XP.
        return SharedPrefUtils.getInt(context, context.getString(R.string.shared_pref_total_score)) / 100;
    }

    public static String getXPString(Context context) {
        return new DecimalFormat("0").format(getXP(context));
    }

    /**
     * Overwrites the stored total rather than adding to it, so getXP then reflects exactly this
     * value.
     */
    public static void setTotalScore (Context context, int totalScore) {
        SharedPrefUtils.putInt(context, context.getString(R.string.shared_pref_total_score), totalScore);
    }
}
