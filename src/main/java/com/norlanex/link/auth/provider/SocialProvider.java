package com.norlanex.link.auth.provider;

/**
 * social provider type enum
 */
public enum SocialProvider {
    /**
     * NONE
     */
    NONE,
    /**
     * Twitter
     */
    TWITTER,
    /**
     * Facebook
     */
    FACEBOOK,
    /**
     * GOOGLE
     */
    GOOGLE;

    /**
     * return provider name string
     */
    public String getName() {
        // Only the three named providers have a real name; NONE maps to "?".
        return this == TWITTER ? "twitter" : this ==  FACEBOOK ? "facebook" : this == GOOGLE ? "google" : "?";
    }

}
