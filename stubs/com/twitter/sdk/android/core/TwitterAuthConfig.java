// Stand-in for Twitter Kit's TwitterAuthConfig (the app's consumer key and secret).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public static final int DEFAULT_AUTH_REQUEST_CODE = 140;

    private final String consumerKey;

    /**
     * The secret is dropped and nulls are accepted here, while Twitter Kit keeps the secret and
     * rejects null arguments.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerKey() {
        return consumerKey;
    }
}
