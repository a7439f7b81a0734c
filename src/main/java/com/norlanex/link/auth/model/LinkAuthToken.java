/*
 * Gson fills token from the JSON key "token" of auth replies, and getToken returns it unchanged.
 */
package com.norlanex.link.auth.model;

import com.google.gson.annotations.SerializedName;

public class LinkAuthToken {

    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
