// Stand-in for the Facebook SDK's AccessToken; it also keeps the sign-in result's extras, which answer the profile request.
package com.facebook;

import android.os.Bundle;

public final class AccessToken {
    private final String token;
    private final String userId;
    final Bundle profile;

    public AccessToken(String token, String userId, Bundle profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
