/*
 * Signs a user in to Facebook and turns the result into an AuthResult for an AuthListener. login
 * starts the SDK login and registers a callback on the provider's CallbackManager; the host
 * activity must pass its results to onActivityResult so that callback fires. On success a Graph
 * "me" request reads the user's id and name, and the listener gets the token with them.
 * Cancellation, SDK errors and a missing profile become onFailure calls, with NETWORK_ERROR chosen
 * whenever AimingLinkGlobal.isNetworkConnected returns false.
 */
package com.norlanex.link.auth.provider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To get facebook account access token
 */
public class FacebookAuthProvider implements AuthProvider {
    private final String logTag = "LinkLib_Facebook";

    private final Activity activity;
    /**
     * Created once per provider and reused by every login call; it only delivers results that
     * reach it through onActivityResult.
     */
    private final CallbackManager callbackManager;

    public FacebookAuthProvider(Activity activity) {
        this.activity = activity;
        // The SDK is initialized here, before the CallbackManager is created and before login uses
        // LoginManager.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        this.callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Must be called from the host activity's onActivityResult, or the registered FacebookCallback
     * never runs and the listener is never answered.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // get access_token, we only need to authorize the user to obtain the access token
    @Override
    public void login(final AuthListener listener) {
        // An empty read-permission list asks only for an access token, with no extra profile
        // permissions.
        LoginManager.getInstance().logInWithReadPermissions(activity, new ArrayList<String>()/*access_token only*/);
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult result) {
                // The access token from the login asks for the signed-in user's own profile; on
                // success the listener is only answered once this request completes.
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        try {
                                // A failed request gives no profile.
                                if (me == null) {
                                    throw new JSONException("No user profile");
                                }
                                AimingLinkLogger.info(logTag, "Accesstoken = ***");
                                AimingLinkLogger.info(logTag, "UserName = " + me.getString ("name"));
                                AimingLinkLogger.info(logTag, "UserID = " + me.getString ("id"));
                                // getString throws JSONException when id or name is absent, so
                                // onSuccess runs only when both fields are present; the token
                                // comes from the login result, not from the profile response.
                                listener.onSuccess(new AuthResult(SocialProvider.FACEBOOK, result.getAccessToken().getToken(), me.getString("id"), me.getString("name")));
                        } catch (JSONException e) {
                            // No profile, or one without id or name.
                            AimingLinkLogger.error(logTag, "Exception: " + e.getMessage(), e);
                            // On a profile failure, a false network check gives NETWORK_ERROR,
                            // otherwise CAN_NOT_GET_ACCESS_TOKEN.
                            if (AimingLinkGlobal.isNetworkConnected(activity)) {
                                listener.onFailure("facebook", AuthListener.Status.CAN_NOT_GET_ACCESS_TOKEN, "Cannot get user profile");
                            } else {
                                listener.onFailure("facebook", AuthListener.Status.NETWORK_ERROR, "Network error!");
                            }
                        }
                        // Runs after both the success and the failure branch, so the SDK login
                        // state is not kept after any profile response.
                        LoginManager.getInstance().logOut();
                    }
                });
                Bundle parameters = new Bundle();
                // Limits the response to the two fields read in onCompleted.
                parameters.putString("fields", "id,name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                AimingLinkLogger.info(logTag, "Facebook login canceled!");
                // A cancel while the network check returns false is reported as NETWORK_ERROR
                // rather than CANCELED.
                if (AimingLinkGlobal.isNetworkConnected(activity)) {
                    listener.onFailure("facebook", AuthListener.Status.CANCELED, "Facebook login canceled");
                } else {
                    listener.onFailure("facebook", AuthListener.Status.NETWORK_ERROR, "Network error!");
                }
            }

            @Override
            public void onError(FacebookException error) {
                AimingLinkLogger.error(logTag, "Facebook login failed error!", error);
                if (AimingLinkGlobal.isNetworkConnected(activity)) {
                    // The SDK's own error message is passed to the listener in both branches.
                    listener.onFailure("facebook", AuthListener.Status.CAN_NOT_GET_ACCESS_TOKEN, error.getMessage());
                } else {
                    listener.onFailure("facebook", AuthListener.Status.NETWORK_ERROR, error.getMessage());
                }
            }
        });
    }
}
