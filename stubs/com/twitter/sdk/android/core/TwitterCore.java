// Stand-in for Twitter Kit's TwitterCore (the auth config and the session manager).
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();

    TwitterAuthConfig authConfig;
    private final SessionManager sessionManager = new SessionManager();

    /**
     * This works before Twitter.initialize and gives a null auth config, where Twitter Kit throws
     * IllegalStateException.
     */
    public static TwitterCore getInstance() {
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
