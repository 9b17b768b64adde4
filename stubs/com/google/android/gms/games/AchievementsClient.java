// Stand-in for Play Games' AchievementsClient: kept per app; the achievements intent's extras are id -> true (unlocked), id + ":steps" -> steps.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class AchievementsClient {

    private final SharedPreferences preferences;

    AchievementsClient(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("com.google.android.gms.games.achievements", Context.MODE_PRIVATE);
    }

    public void unlock(String id) {
        preferences.edit().putBoolean(id, true).apply();
    }

    public void increment(String id, int numSteps) {
        String key = id + ":steps";
        // Steps add up without limit and never unlock the achievement here, while Play Games caps
        // them at the achievement's total and unlocks it on reaching that.
        preferences.edit().putInt(key, preferences.getInt(key, 0) + numSteps).apply();
    }

    public Task<Intent> getAchievementsIntent() {
        Bundle recorded = new Bundle();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                recorded.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else {
                recorded.putInt(entry.getKey(), (Integer) entry.getValue());
            }
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").putExtras(recorded));
    }
}
