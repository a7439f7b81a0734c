/*
 * JSON body that stores a birth year and month for the auth token. Gson writes the fields under
 * the names link_auth_token, year and month. The values are sent unchecked.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseAgesRequestBody {
    @SerializedName("link_auth_token")
    private final String linkAuthToken;

    @SerializedName("year")
    private final int year;

    @SerializedName("month")
    private final int month;

    public PurchaseAgesRequestBody(String linkAuthToken, int year, int month) {
        this.linkAuthToken = linkAuthToken;
        this.year = year;
        this.month = month;
    }
}
