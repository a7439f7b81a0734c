// Stand-in for the Facebook SDK (com.facebook.AccessToken), for this build and its tests only.
// It also carries the signed-in account's name, which the Graph "me" request answers with.
package com.facebook;

public class AccessToken {

    private final String token;
    private final String userId;
    private final String userName;

    public AccessToken(String token, String userId, String userName) {
        this.token = token;
        this.userId = userId;
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    String getUserId() {
        return userId;
    }

    String getUserName() {
        return userName;
    }
}
