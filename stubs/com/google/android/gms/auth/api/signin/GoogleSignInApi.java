// Stand-in for Google sign-in's GoogleSignInApi; a sign-in result Intent carries the account as String extras "id", "display_name", "email", "id_token", "server_auth_code" (no "id": failed sign-in).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("display_name"), data.getStringExtra("email"),
                data.getStringExtra("id_token"), data.getStringExtra("server_auth_code")));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        // Ignores the client and signs nothing out, and the result is ready at once. Play services
        // clears the signed-in account first.
        return new PendingResult<>(new Status());
    }
}
