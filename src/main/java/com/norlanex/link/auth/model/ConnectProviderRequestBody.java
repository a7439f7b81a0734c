/*
 * Holds the fields posted to connect one provider account to a link user. Every field is final and
 * set once in the constructor, and Gson writes them under the snake_case keys named in the
 * annotations.
 */
package com.norlanex.link.auth.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /auth/connections. Null values are left out of the JSON.
 */
public class ConnectProviderRequestBody {

    @SerializedName("link_auth_token")
    private final String linkAuthToken;

    @SerializedName("provider")
    private final String provider;

    @SerializedName("provider_access_token")
    private final String providerAccessToken;

    /**
     * May be null. AuthResult only carries a secret after withSecret has been called on it.
     */
    @SerializedName("provider_access_token_secret")
    private final String providerAccessTokenSecret;

    @SerializedName("provider_refresh_token")
    private final String providerRefreshToken;

    // true replaces this user's other account of the same provider.
    @SerializedName("force")
    private final boolean force;

    /**
     * Five of the six parameters are Strings, so the compiler cannot catch a swap among them;
     * callers must keep this exact order.
     */
    public ConnectProviderRequestBody(String linkAuthToken, String provider, String providerAccessToken,
                                      String providerAccessTokenSecret, String providerRefreshToken, boolean force) {
        this.linkAuthToken = linkAuthToken;
        this.provider = provider;
        this.providerAccessToken = providerAccessToken;
        this.providerAccessTokenSecret = providerAccessTokenSecret;
        this.providerRefreshToken = providerRefreshToken;
        this.force = force;
    }
}
