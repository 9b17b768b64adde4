// Stand-in for Play Games' LeaderboardsClient: keeps each leaderboard's best score per app; its intent carries it as the extra named by the id.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {

    private final SharedPreferences preferences;

    LeaderboardsClient(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("com.google.android.gms.games.leaderboards", Context.MODE_PRIVATE);
    }

    public void submitScore(String leaderboardId, long score) {
        if (!preferences.contains(leaderboardId) || score > preferences.getLong(leaderboardId, 0)) {
            preferences.edit().putLong(leaderboardId, score).apply();
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES");
        if (preferences.contains(leaderboardId)) {
            intent.putExtra(leaderboardId, preferences.getLong(leaderboardId, 0));
        }
        return Tasks.forResult(intent);
    }
}
