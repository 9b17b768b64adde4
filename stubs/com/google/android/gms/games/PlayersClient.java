// Stand-in for Play Games' PlayersClient: knows the signed-in player only.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new Player(account.getId(), account.getDisplayName()));
    }

    public Task<AnnotatedData<Player>> loadPlayer(String playerId) {
        // Any id other than the signed-in player's fails here, while Play Games can load other
        // players by their id.
        if (account == null || !account.getId().equals(playerId)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Unknown player " + playerId)));
        }
        return Tasks.forResult(new AnnotatedData<>(new Player(account.getId(), account.getDisplayName())));
    }
}
