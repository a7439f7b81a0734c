// Stand-in for the Twitter SDK (com.twitter.sdk.android.core.TwitterException), for this build and
// its tests only.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
