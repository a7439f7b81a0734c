/*
 * Signs a user in to Twitter through the Twitter SDK and reports an AuthResult carrying the OAuth
 * token, its secret, the user id and the user name. The constructor reads the consumer key and
 * secret from the app's manifest meta-data and initializes Fabric with them; any error there is
 * only logged. login creates a fresh TwitterAuthClient and authorizes with a callback that maps
 * the outcome onto the listener. The host activity must forward its results to onActivityResult
 * for that callback to run.
 */
package com.norlanex.link.auth.provider;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

/**
 * Get Twitter access Token
 */
public class TwitterAuthProvider implements AuthProvider {
    private final String logTag = "LinkLib_Twitter";

    private final Activity activity;
    /**
     * Null until the first login and replaced by each login, so onActivityResult forwards to the
     * client of the latest attempt.
     */
    private TwitterAuthClient authClient;

    public TwitterAuthProvider(Activity activity) {
        this.activity = activity;

        try {
            // GET_META_DATA is needed for metaData to be filled in; if the manifest has no
            // meta-data the bundle is null and the next getString throws, which the catch logs.
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            String consumerKey = bundle.getString("com.norlanex.link.TwitterKey");
            String consumerSecret = bundle.getString("com.norlanex.link.TwitterSecret");

            TwitterAuthConfig authConfig = new TwitterAuthConfig(consumerKey, consumerSecret);

            // Fabric is set up with the Twitter kit here, before login creates a
            // TwitterAuthClient.
            Fabric.with(this.activity, new Twitter(authConfig));
        } catch (Exception e) {
            // Only the stack trace is logged; the provider is still built and login can still be
            // called.
            AimingLinkLogger.error(logTag, Arrays.toString(e.getStackTrace()));
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before any login are dropped.
        if (authClient != null) {
            authClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    // AuthLink Twitter implementation
    @Override
    public void login(final AuthListener listener) {
        authClient = new TwitterAuthClient();
        authClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void failure(TwitterException exception) {
                String message = exception.getMessage();
                AimingLinkLogger.error(logTag, "AuthToken = " + message, exception);
                // The network check comes first, so an offline cancel is reported as
                // NETWORK_ERROR; online, a message containing "request was canceled" gives
                // CANCELED and any other gives CAN_NOT_GET_ACCESS_TOKEN.
                if (AimingLinkGlobal.isNetworkConnected(activity)) {
                    if (message.contains("request was canceled")) {
                        listener.onFailure("twitter", AuthListener.Status.CANCELED, exception.getMessage());
                    } else {
                        listener.onFailure("twitter", AuthListener.Status.CAN_NOT_GET_ACCESS_TOKEN, exception.getMessage());
                    }
                } else {
                    listener.onFailure("twitter", AuthListener.Status.NETWORK_ERROR, exception.getMessage());
                }
            }

            @Override
            public void success(final Result<TwitterSession> result) {
                TwitterSession session = result.data;
                AimingLinkLogger.info(logTag, "AuthToken = ***");
                AimingLinkLogger.info(logTag, "UserName = " + session.getUserName());
                AimingLinkLogger.info(logTag, "UserID = " + session.getUserId());
                // The numeric user id becomes a string by concatenation, so 12345 becomes "12345",
                // and withSecret adds the token secret, as a Twitter auth token comes as a token
                // and secret pair.
                listener.onSuccess(new AuthResult(SocialProvider.TWITTER, session.getAuthToken().token, "" + session.getUserId(), session.getUserName()).withSecret(session.getAuthToken().secret));

            }
        });
    }

}
