// Stand-in for the Facebook SDK's LoginManager; a login result Intent carries String extras "user_id", "access_token" and the profile's "first_name", "last_name", "email", "birthday", "gender", "location" (canceled: onCancel; no token: onError).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.SIGN_IN")
                .putExtra("client_id", FacebookSdk.getApplicationId())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (data == null || data.getStringExtra("access_token") == null || data.getStringExtra("user_id") == null) {
                    callback.onError(new FacebookException("Login result carries no access token"));
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"),
                            data.getStringExtra("user_id"), data.getExtras())));
                }
                return true;
            }
        });
    }

    /**
     * Does nothing, so the AccessToken kept from the last login stays in the caller's hands. The
     * SDK's logOut clears the current access token and profile.
     */
    public void logOut() {
    }
}
