// Stand-in for the Twitter SDK kit (com.twitter.sdk.android.Twitter), for this build and its tests only.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    private final TwitterAuthConfig authConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    // Throws IllegalStateException until Fabric.with has registered a Twitter kit.
    public static Twitter getInstance() {
        Twitter twitter = Fabric.getKit(Twitter.class);
        if (twitter == null) {
            throw new IllegalStateException("Must start Fabric with a Twitter kit before calling Twitter.getInstance()");
        }
        return twitter;
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }
}
