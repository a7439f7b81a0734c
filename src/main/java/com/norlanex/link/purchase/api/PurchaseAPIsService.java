/*
 * Declares the link server's purchase endpoints; Retrofit builds the implementation from these
 * annotations (see PurchaseApiFactory). Calls with a body send a model class as JSON. The two GET
 * calls for age and birthdate send the auth token as the link_auth_token query parameter instead.
 * Each method returns void and reports through its Callback.
 */
package com.norlanex.link.purchase.api;

import com.norlanex.link.purchase.model.LinkOrderId;
import com.norlanex.link.purchase.model.PurchaseAge;
import com.norlanex.link.purchase.model.PurchaseAgesRequestBody;
import com.norlanex.link.purchase.model.PurchaseBirthdate;
import com.norlanex.link.purchase.model.PurchaseOrderIdRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersResponse;
import com.norlanex.link.purchase.model.PurchaseStatus;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Purchase calls of the link server. Every call is asynchronous; the result comes to the callback.
 */
public interface PurchaseAPIsService {
    /**
     * Asks for a link order id for the game's payload.
     */
    @POST("/purchase/orders/identifier")
    void postPurchaseOrdersIdentifier(@Body PurchaseOrderIdRequestBody body, Callback<LinkOrderId> callback);

    /**
     * Sends the Play receipt and signature for the server to check; the answer carries game_info.
     */
    @POST("/purchase/orders")
    void postPurchaseOrders(@Body PurchaseOrdersRequestBody body, Callback<PurchaseOrdersResponse> callback);

    @GET("/purchase/status")
    void getPurchaseStatus(Callback<PurchaseStatus> callback);

    /**
     * Asks whether the token's user counts as a child.
     */
    @GET("/purchase/ages/child")
    void getPurchaseAgesChild(@Query("link_auth_token") String linkAuthToken, Callback<PurchaseAge> callback);

    /**
     * Stores a birth year and month and answers with the same child flag.
     */
    @POST("/purchase/ages")
    void postPurchaseAges(@Body PurchaseAgesRequestBody body, Callback<PurchaseAge> callback);

    @GET("/purchase/ages/birthdate")
    void getAgeBirthdate(@Query("link_auth_token") String linkAuthToken, Callback<PurchaseBirthdate> callback);
}
