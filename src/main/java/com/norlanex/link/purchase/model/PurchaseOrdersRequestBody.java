package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseOrdersRequestBody {
    @SerializedName("link_auth_token")
    private final String linkAuthToken;

    // The purchase JSON from Google Play.
    @SerializedName("receipt")
    private final String receipt;

    @SerializedName("signature")
    private final String signature;

    // The developer payload, which is the link order id.
    @SerializedName("payload")
    private final String payload;

    public PurchaseOrdersRequestBody(String linkAuthToken, String receipt, String signature, String payload) {
        this.linkAuthToken = linkAuthToken;
        this.receipt = receipt;
        this.signature = signature;
        this.payload = payload;
    }
}
