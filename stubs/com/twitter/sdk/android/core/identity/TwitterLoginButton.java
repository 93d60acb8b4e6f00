// Stand-in for Twitter Kit's TwitterLoginButton; a sign-in result Intent carries extras "user_id" (long), "user_name", "token", "secret", "email" (no "token" or not RESULT_OK: failure).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain Intent goes to whatever activity answers this action, while Twitter Kit
                // signs in through the Twitter app or its own web view; with no auth config, only
                // a null consumer key is sent.
                TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
                ((Activity) getContext()).startActivityForResult(new Intent("com.twitter.sdk.android.SIGN_IN")
                        .putExtra("consumer_key", authConfig == null ? null : authConfig.getConsumerKey()),
                        TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE);
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("token") == null || !data.hasExtra("user_id")) {
            callback.failure(new TwitterException("Authorize failed."));
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken(data.getStringExtra("token"), data.getStringExtra("secret")),
                data.getLongExtra("user_id", 0L), data.getStringExtra("user_name"), data.getStringExtra("email"));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session, null));
    }
}
