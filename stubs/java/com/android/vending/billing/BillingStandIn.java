// Stand-in for the Play billing service: a plain in-process service kept in memory. It answers
// unpaid: the catalog is empty and nothing is owned until a test's own call (addProduct, own, pay)
// sets them. It holds no signing key, so every purchase it returns has an empty signature.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_PAYLOAD = "payload";

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    // sku -> product details json
    private final Map<String, String> catalog = new LinkedHashMap<String, String>();
    // sku -> purchase json of the owned item
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private int orderCount = 0;

    public BillingStandIn(Context context) {
        this.context = context;
    }

    /** A test's own call: puts a product in the catalog. */
    public synchronized void addProduct(String sku, String price, String title, String description) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", "inapp");
            details.put("price", price);
            details.put("title", title);
            details.put("description", description);
            catalog.put(sku, details.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A test's own call: records the sku as owned and returns that purchase's json. */
    public synchronized String own(String sku, String developerPayload) {
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "standin." + (++orderCount));
            purchase.put("packageName", context.getPackageName());
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            owned.put(sku, purchase);
            return purchase.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A test's own call, the user paying on the purchase screen: records the purchase as owned and
     * returns the result intent that the screen would return.
     */
    public synchronized Intent pay(String sku, String payload) {
        Intent result = new Intent();
        result.putExtra("RESPONSE_CODE", OK);
        result.putExtra("INAPP_PURCHASE_DATA", own(sku, payload));
        result.putExtra("INAPP_DATA_SIGNATURE", "");
        return result;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (catalog.containsKey(sku)) {
                details.add(catalog.get(sku));
            }
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /** The buy intent opens the purchase screen (not rebuilt here) with the sku and payload. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        if (!catalog.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return answer;
        }
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return answer;
        }
        Intent screen = new Intent(ACTION_PURCHASE_SCREEN);
        screen.setPackage("com.android.vending");
        screen.putExtra(EXTRA_SKU, sku);
        screen.putExtra(EXTRA_PAYLOAD, developerPayload);
        PendingIntent pending = PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", pending);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            items.add(entry.getKey());
            data.add(entry.getValue().toString());
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
