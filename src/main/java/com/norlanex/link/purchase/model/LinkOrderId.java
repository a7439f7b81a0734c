package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

/**
 * The link server's order id, passed to Google Play as the developer payload.
 */
public class LinkOrderId {
    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }
}
