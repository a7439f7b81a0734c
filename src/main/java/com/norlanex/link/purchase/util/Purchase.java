/*
 * Holds one billing purchase. The raw JSON and signature are kept unchanged, and the constructor
 * reads the other fields from that JSON once. IabHelper builds one only after the signature check
 * passes. consume needs the token, and the developer payload returns what launchPurchaseFlow sent.
 */
package com.norlanex.link.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Google Play purchase: its JSON as the billing service gave it, parsed, and its signature.
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    /**
     * Throws JSONException when the text is not a JSON object. Absent fields do not throw: opt*
     * gives "" for strings and 0 for the time and state.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // An absent purchaseToken leaves "", which IabHelper.consume refuses.
        token = o.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        // Prints the whole purchase JSON.
        return "Purchase(" + itemType + "): " + originalJson;
    }
}
