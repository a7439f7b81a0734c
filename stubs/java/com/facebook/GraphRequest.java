// Stand-in for the Facebook SDK (com.facebook.GraphRequest), for this build and its tests only.
// The "me" request answers on the main looper with the fields asked for ("fields", default
// "id,name") of the account that the access token belongs to. Without a network it fails: the
// object is null.
package com.facebook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NetworkInfo network = ((ConnectivityManager) FacebookSdk.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    callback.onCompleted(null, new GraphResponse());
                    return;
                }
                JSONObject me = new JSONObject();
                try {
                    for (String field : parameters.getString("fields", "id,name").split(",")) {
                        field = field.trim();
                        if (field.equals("id")) {
                            me.put("id", accessToken.getUserId());
                        } else if (field.equals("name")) {
                            me.put("name", accessToken.getUserName());
                        }
                    }
                } catch (JSONException e) {
                    throw new FacebookException(e.getMessage());
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
