// Stand-in for Google Play services' GoogleApiClient: there are no Play services here, so it never connects.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public static final class Builder {
        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }
}
