// Stand-in for the Facebook SDK's GraphRequest: the "me" request answers "id" and the asked "fields" from the sign-in result ("location" as {"name": ...}).
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Runs at once on the caller's thread and calls back before returning, while the SDK sends the
     * request over the network and calls back later.
     */
    public void executeAsync() {
        JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.getUserId());
            for (String field : parameters.getString("fields", "").split(",")) {
                String name = field.trim();
                String value = accessToken.profile.getString(name);
                if (value != null && !name.equals("id")) {
                    me.put(name, name.equals("location") ? new JSONObject().put("name", value) : value);
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        callback.onCompleted(me, new GraphResponse(me));
    }
}
