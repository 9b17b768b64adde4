// Stand-in for Google Sign-In: the signed-in account is kept in the app's SharedPreferences; nobody is signed in at first.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignIn {

    private static final String PREFERENCES = "com.google.android.gms.signin";

    /** The app whose sign-in state was asked for last; a sign-in result is stored there. */
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = preferences(context);
        String id = preferences.getString("id", null);
        return id == null ? null : new GoogleSignInAccount(id, preferences.getString("displayName", null));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        preferences(context);
        return new GoogleSignInClient(context);
    }

    static SharedPreferences preferences(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static void store(GoogleSignInAccount account) {
        preferences(appContext).edit().putString("id", account.getId())
                .putString("displayName", account.getDisplayName()).apply();
    }
}
