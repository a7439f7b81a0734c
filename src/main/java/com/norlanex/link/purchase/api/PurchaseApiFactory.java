/*
 * Builds a PurchaseAPIsService for the given base URL through ApiClient's adapter.
 */
package com.norlanex.link.purchase.api;

import com.norlanex.link.common.ApiClient;

public class PurchaseApiFactory {
    public static PurchaseAPIsService create(String baseUrl) {
        return ApiClient.createAdapter(baseUrl).create(PurchaseAPIsService.class);
    }
}
