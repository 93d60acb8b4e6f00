// Stand-in for Twitter Kit's TwitterAuthClient: the e-mail request answers what the sign-in result carried.
package com.twitter.sdk.android.core.identity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public void requestEmail(TwitterSession session, Callback<String> callback) {
        // The callback runs synchronously before this returns, while Twitter Kit calls back later
        // after a network request.
        if (session == null || session.getEmail() == null) {
            callback.failure(new TwitterException("No e-mail address in the sign-in result."));
        } else {
            callback.success(new Result<>(session.getEmail(), null));
        }
    }
}
