// Stand-in for the Twitter SDK (com.twitter.sdk.android.core.TwitterAuthConfig), for this build and
// its tests only: the app's consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
