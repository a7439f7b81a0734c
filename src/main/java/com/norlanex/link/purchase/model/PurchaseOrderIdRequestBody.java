package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseOrderIdRequestBody {
    @SerializedName("link_auth_token")
    private final String linkAuthToken;

    // The game's own data, handed back as game_info once the receipt is checked.
    @SerializedName("payload")
    private final String payload;

    public PurchaseOrderIdRequestBody(String linkAuthToken, String payload) {
        this.linkAuthToken = linkAuthToken;
        this.payload = payload;
    }
}
