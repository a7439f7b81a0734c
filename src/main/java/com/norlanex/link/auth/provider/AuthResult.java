package com.norlanex.link.auth.provider;

/**
 * The account a provider signed in: its access token (and secret, for Twitter), id and name.
 */
public class AuthResult {

    public final SocialProvider provider;
    public String token;
    public String tokenSecret;
    public String userId;
    public String userName;

    public AuthResult(SocialProvider provider, String token, String userId, String userName) {
        this.provider = provider;
        this.token = token;
        this.userId = userId;
        this.userName = userName;
    }

    public AuthResult withSecret(String secret) {
        this.tokenSecret = secret;
        return this;
    }
}
