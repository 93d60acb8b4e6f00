// Stand-in for Twitter Kit's Twitter entry point.
package com.twitter.sdk.android.core;

public class Twitter {
    public static void initialize(TwitterConfig config) {
        TwitterCore.getInstance().authConfig = config.authConfig;
    }
}
