/*
 * Builds an AuthAPIsService for a base URL through the shared ApiClient adapter.
 */
package com.norlanex.link.auth.api;

import com.norlanex.link.common.ApiClient;

public class AuthApiFactory {

    public static AuthAPIsService create(String baseUrl) {
        return ApiClient.createAdapter(baseUrl).create(AuthAPIsService.class);
    }
}
