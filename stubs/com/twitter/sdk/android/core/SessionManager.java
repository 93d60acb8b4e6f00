// Stand-in for Twitter Kit's SessionManager (holds the active session).
package com.twitter.sdk.android.core;

public class SessionManager {
    /**
     * This is held in memory only, while Twitter Kit persists the active session across restarts.
     */
    private TwitterSession activeSession;

    public TwitterSession getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(TwitterSession session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
