// Stand-in for the Facebook SDK's FacebookSdk: keeps the app id that the login request carries.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static String applicationId;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    /**
     * Does nothing here. The Facebook SDK's sdkInitialize sets the SDK up and reads the app id
     * from the manifest, so here the login request carries a null client_id until setApplicationId
     * is called.
     */
    public static void sdkInitialize(Context context) {
    }
}
