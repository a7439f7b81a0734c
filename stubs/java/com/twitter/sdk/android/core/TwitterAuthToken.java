// Stand-in for the Twitter SDK (com.twitter.sdk.android.core.TwitterAuthToken), for this build and
// its tests only.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
