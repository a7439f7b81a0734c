/*
 * Declares the link server's auth endpoints as a Retrofit 1 interface. Each method returns void
 * and hands either the parsed body or a RetrofitError to its Callback. AuthApiFactory builds the
 * implementation for a base URL, and ConnectUiFragment uses it to read connection status.
 */
package com.norlanex.link.auth.api;

import com.norlanex.link.auth.model.ConnectProviderRequestBody;
import com.norlanex.link.auth.model.ConnectedProviderList;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.common.request.CommonRequestBody;

import org.json.JSONObject;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.http.QueryMap;

/**
 * Auth calls of the link server.
 */
public interface AuthAPIsService {

    // A new link user and its token.
    @POST("/auth/link_auth_token")
    void getLinkAuthToken(@Body CommonRequestBody body, Callback<LinkAuthToken> callback);

    /**
     * The user is named by the token in the query string. The answer lists provider names, which
     * ConnectUiFragment matches against SocialProvider.getName().
     */
    @GET("/auth/connections")
    void getConnectedProvider(@Query("link_auth_token") String linkAuthToken, Callback<ConnectedProviderList> callback);

    /**
     * The body goes out as JSON under ConnectProviderRequestBody's SerializedName keys, and a
     * LinkAuthToken is parsed from the reply.
     */
    @POST("/auth/connections")
    void postAuthConnections(@Body ConnectProviderRequestBody body, Callback<LinkAuthToken> callback);

    // provider, provider_access_token and provider_access_token_secret.
    @GET("/auth/connections/lookup")
    void getAuthConnectionLookup(@QueryMap Map<String, String> params, Callback<LinkAuthToken> callback);

    // Answers 204 with no body.
    @DELETE("/auth/account")
    void authAccountDelete(@Query("link_auth_token") String linkAuthToken, Callback<JSONObject> callback);
}
