/*
 * Runs in-app purchases and restores through an IabHelper, and confirms each purchase with the
 * link server before consuming it. A new purchase first gets an order id from the server, and that
 * id becomes the billing developer payload; a restore starts from queryInventory. Each purchase
 * that has a payload is stored in a static map keyed by that payload: first as unfinished, then
 * replaced by a finished record once the server answers. consumePending consumes nothing until no
 * record is unfinished, and then only the records the server accepted. consumeMultiListener then
 * reports onBuySuccess with the stored game info and removes the entry.
 */
package com.norlanex.link.purchase.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.AimingLinkResource;
import com.norlanex.link.common.StyledTextHelper;
import com.norlanex.link.common.request.ErrorResponse;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.AimingLinkPurchase.BuyResult;
import com.norlanex.link.purchase.LicenseKeyDecrypt;
import com.norlanex.link.purchase.api.PurchaseApiFactory;
import com.norlanex.link.purchase.model.LinkOrderId;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.model.PurchaseOrderIdRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersResponse;
import com.norlanex.link.purchase.util.IabHelper;
import com.norlanex.link.purchase.util.IabResult;
import com.norlanex.link.purchase.util.Inventory;
import com.norlanex.link.purchase.util.Purchase;
import com.norlanex.link.purchase.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PurchaseAgent {

    /**
     * Carries the server's verdict from verifyWithServer back to the purchase or restore flow,
     * which then stores a finished record and calls consumePending.
     */
    private interface PurchaseCallback {
        void onFailure(Purchase purchase, AimingLinkPurchase.BuyResult result, String error);

        void onSuccess(Purchase purchase, String gameInfo, boolean delivered);
    }

    /**
     * Per-payload state: finished means the server has answered, and consumable means it accepted
     * the receipt (status 200 or 201), so the item may be consumed; gameInfo and delivered are set
     * only by the five-argument constructor used on success.
     */
    class PurchaseRecord {
        private boolean finished;
        private boolean consumable;
        private Purchase purchase;
        private String gameInfo;
        private boolean delivered;

        /**
         * Leaves gameInfo null and delivered false; used for records still waiting on the server
         * or rejected by it.
         */
        public PurchaseRecord(Purchase purchase, boolean finished, boolean consumable) {
            this.finished = finished;
            this.consumable = consumable;
            this.purchase = purchase;
        }

        public PurchaseRecord(
                Purchase purchase,
                boolean finished,
                boolean consumable,
                String gameInfo,
                boolean delivered) {
            this.purchase = purchase;
            this.gameInfo = gameInfo;
            this.delivered = delivered;
            this.consumable = consumable;
            this.finished = finished;
        }

        public String getGameInfo() {
            return gameInfo;
        }

        public boolean isDelivered() {
            return delivered;
        }

        public boolean getConsumable() {
            return consumable;
        }

        public Purchase getPurchase() {
            return purchase;
        }

        public boolean getFinished() {
            return finished;
        }
    }
    private final Activity activity;
    private AimingLinkPurchase.BuyListener buyListener;

    /**
     * Static, so it is shared by every PurchaseAgent in the process and outlives dispose; keys are
     * developer payloads (link order ids). ConcurrentHashMap rejects null keys and values, which
     * is why getRecord and putRecord check for null.
     */
    private static final ConcurrentHashMap<String, PurchaseRecord> pendingPurchases
            = new ConcurrentHashMap<String, PurchaseRecord>();

    /**
     * Logs an error and returns null for a null key instead of letting the map throw
     * NullPointerException.
     */
    private PurchaseRecord getRecord(String key) {
        PurchaseRecord record;
        if (key == null) {
            AimingLinkLogger.error("LinkLib", "Cannot get null key's value from concurrent map!");
            record = null;
        } else {
            record = pendingPurchases.get(key);
        }
        return record;
    }

    /**
     * Works in two passes. The first stores an unfinished record for every purchase with a
     * payload; the second sends each one to the server. Because all records exist before any reply
     * arrives, consumePending waits for the last reply. For example, with purchases A and B, if
     * A's reply comes first then B is still unfinished and nothing is consumed; when B replies,
     * the accepted ones go to consumeAsync together. Purchases without a payload are skipped in
     * both passes.
     */
    private void restorePurchases(IabResult result, Inventory inventory) {
        List<Purchase> purchaseList;

        purchaseList = inventory.getAllPurchases();

        // An empty inventory gives ERROR_NO_NEED_TO_RESTORE, with the IabResult text appended.
        if (purchaseList.size() > 0) {
            for (Purchase purchase : purchaseList) {
                if (purchase != null && verifyPurchase(purchase)) {
                    AimingLinkLogger.info("LinkLib", "We have " + purchase.getSku() + ". Consuming it.");
                    PurchaseRecord record = new PurchaseRecord(purchase, false, false);
                    putRecord(purchase.getDeveloperPayload(), record);
                }
            }

            for (Purchase purchase : purchaseList) {
                if (purchase != null && verifyPurchase(purchase)) {
                    verifyWithServer(purchase, new PurchaseCallback() {
                        @Override
                        public void onFailure(Purchase p, AimingLinkPurchase.BuyResult result, String error) {
                            PurchaseRecord record = new PurchaseRecord(p, true, false);
                            putRecord(p.getDeveloperPayload(), record);
                            buyListener.onBuyFailure(result, error);
                            consumePending();
                        }

                        @Override
                        public void onSuccess(Purchase p, String gameInfo, boolean delivered) {
                            PurchaseRecord record = new PurchaseRecord(p, true, true, gameInfo, delivered);
                            putRecord(p.getDeveloperPayload(), record);
                            consumePending();
                        }
                    });
                }
            }

        } else {
            this.buyListener.onBuyFailure(
                    AimingLinkPurchase.BuyResult.ERROR_NO_NEED_TO_RESTORE,
                    "Restore item does not exist" + result);
        }
    }

    /**
     * Posts the auth token, the purchase's original JSON, its signature and its payload, so the
     * server can check the receipt; the verdict goes to callback.
     */
    private void verifyWithServer(final Purchase purchase, final PurchaseCallback callback) {
        PurchaseOrdersRequestBody data = new PurchaseOrdersRequestBody(
                AimingLinkAuth.getLinkAuthToken(this.activity),
                purchase.getOriginalJson(),
                purchase.getSignature(),
                purchase.getDeveloperPayload());

        PurchaseApiFactory.create(AimingLinkGlobal.getInstance().getLinkBaseUrl()).postPurchaseOrders(data,
                new Callback<PurchaseOrdersResponse>() {

                    public void handleSuccess(PurchaseOrdersResponse data, Response response) {
                        // Status 200 reports delivered as true, and 201 reports it as false.
                        switch (response.getStatus()) {
                            case 200:
                                callback.onSuccess(purchase, data.getGameInfo(), true);
                                break;
                            case 201:
                                callback.onSuccess(purchase, data.getGameInfo(), false);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Starts as ERROR_UNKNOWN, which also covers HTTP statuses not listed
                        // below and the conversion or unexpected error kinds; network errors
                        // become ERROR_NETWORK.
                        BuyResult result = BuyResult.ERROR_UNKNOWN;
                        if (error.getKind() == RetrofitError.Kind.NETWORK) {
                            result = BuyResult.ERROR_NETWORK;
                        } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                            switch (error.getResponse().getStatus()) {
                                case 400:
                                    result = BuyResult.ERROR_INCORRECT_RECEIPT;
                                    break;
                                case 503:
                                    // The 503 body tells purchasing switched off on the link
                                    // server ("purchase/disabled", case ignored) apart from an
                                    // outside service being unavailable. An empty or non-JSON body,
                                    // or one without error content, is the latter.
                                    String errorCode = ErrorResponse.contentOf(error);
                                    result = "purchase/disabled".equalsIgnoreCase(errorCode)
                                            ? BuyResult.ERROR_LINK_SERVER_PURCHASE_DISABLED
                                            : BuyResult.ERROR_EXTERNAL_SERVICE_UNAVAILABLE;
                                    break;
                                case 500:
                                    result = BuyResult.ERROR_GAME_SERVER_DELIVER_FAILED;
                                    break;
                                case 404:
                                    result = BuyResult.ERROR_NOT_FOUND;
                                    break;
                                default:
                                    break;
                            }
                        }
                        callback.onFailure(purchase, result, error.getMessage());
                    }

                    @Override
                    public void success(PurchaseOrdersResponse data, Response response) {
                        handleSuccess(data, response);
                    }
                });
    }

    /**
     * A null key or record is logged and not stored.
     */
    private void putRecord(String key, PurchaseRecord record) {
        if (key == null || record == null) {
            AimingLinkLogger.error("LinkLib", "Cannot put null key (or value) into concurrent map!");
        } else {
            pendingPurchases.put(key, record);
        }
    }

    /*
     * A purchase is accepted only if it carries a developer payload.
     */
    private boolean verifyPurchase(Purchase purchase) {
        // A purchase with a blank developer payload, meaning no link order id, is rejected before
        // any server call.
        return !StyledTextHelper.isBlank(purchase.getDeveloperPayload());
    }

    /**
     * True when no record holds an unfinished purchase; an empty map also gives true. Stops at the
     * first unfinished record it finds.
     */
    private boolean allPurchasesFinished() {
        boolean finished = true;
        for (String key : pendingPurchases.keySet()) {
            PurchaseRecord record = getRecord(key);
            if (record.getPurchase() != null && !record.getFinished()) {
                finished = false;
                break;
            }
        }
        return finished;
    }

    /**
     * Runs after each server reply. Nothing happens until every record is finished; then all
     * consumable purchases are consumed in one consumeAsync call. Records the server rejected stay
     * in the map, and their items are not consumed.
     */
    private void consumePending() {
        if (pendingPurchases == null || pendingPurchases.size() <= 0) {
            AimingLinkLogger.info("LinkLib", "Restore item does not exist!");
        } else {
            // Waiting for all records keeps to one consumeAsync at a time across replies that
            // arrive close together.
            if (allPurchasesFinished()) {
                ArrayList<Purchase> purchaseList = new ArrayList<Purchase>();

                for (String key : pendingPurchases.keySet()) {
                    PurchaseRecord record = getRecord(key);
                    if (record.getPurchase() != null && record.getConsumable()) {
                        purchaseList.add(record.getPurchase());
                    }
                }

                /*
                 * Do not consume the items for which we failed.
                 */
                if (purchaseList.size() > 0) {
                    try {
                        // Any exception thrown while starting consumption is reported as
                        // ERROR_CONSUME_FAILURE with its message.
                        this.helper.consumeAsync(purchaseList, consumeMultiListener);
                    } catch (Exception e) {
                        this.buyListener.onBuyFailure(
                                BuyResult.ERROR_CONSUME_FAILURE,
                                "Error while consuming: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Does not create the helper; initialize must run first, before startPurchase, fetchProducts
     * or queryInventory can reach billing.
     */
    public PurchaseAgent(Activity activity, AimingLinkPurchase.BuyListener buyListener) {
        this.activity = activity;
        this.buyListener = buyListener;
    }
    private IabHelper helper;

    /**
     * Reads the Base64 public key from config (cached), passes it through LicenseKeyDecrypt, and
     * builds the IabHelper with it. Setup runs asynchronously and ends in onInitializeSuccess or
     * onInitializeFailure.
     */
    public void initialize() {
        final String Base64PublicKey = LicenseKeyDecrypt.decodePublicLicenseKey(
                AimingLinkResource.readConfigWithCache(
                        activity,
                        "com.norlanex.link.purchase.Base64PublicKey"));

        AimingLinkLogger.info("LinkLib", "Creating IAB helper.");
        this.helper = new IabHelper(this.activity, Base64PublicKey);
        this.helper.enableDebugLogging(AimingLinkLogger.isDebugEnabled());

        AimingLinkLogger.info("LinkLib", "Starting setup.");
        this.helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                AimingLinkLogger.info("LinkLib", "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    PurchaseAgent.this.buyListener.onInitializeFailure("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (PurchaseAgent.this.helper == null) {
                    PurchaseAgent.this.buyListener.onInitializeFailure("helper disposed");
                    return;
                }

                // IAB is fully set up.
                AimingLinkLogger.info("LinkLib", "Initial inventory query finished; enabling main UI.");
                // Only reports that billing is ready; no inventory query runs here, and a restore
                // starts only through queryInventory.
                PurchaseAgent.this.buyListener.onInitializeSuccess();
            }
        });
    }

    /**
     * Later callbacks, including ones for requests already in flight, read the field when they
     * fire, so they go to this listener.
     */
    public void setBuyListener(AimingLinkPurchase.BuyListener listener){
        this.buyListener = listener;
    }

    /**
     * Works in two steps: the server issues a link order id for the player, then the billing flow
     * starts with skuCode, request code 10001 and that id as the payload. The outcome comes back
     * through handleActivityResult into purchaseFinishedListener.
     */
    public void startPurchase(final String skuCode, String playerId) {
        final PurchaseOrderIdRequestBody data = new PurchaseOrderIdRequestBody(AimingLinkAuth.getLinkAuthToken(this.activity), playerId);

        PurchaseApiFactory.create(AimingLinkGlobal.getInstance().getLinkBaseUrl()).postPurchaseOrdersIdentifier(data, new Callback<LinkOrderId>() {
            public void handleOrderId(LinkOrderId data, Response response) {
                // A blank order id gives ERROR_INVALID_RESPONSE, and no billing flow is started.
                if (StyledTextHelper.isBlank(data.getId())) {
                    PurchaseAgent.this.buyListener.onBuyFailure(
                            BuyResult.ERROR_INVALID_RESPONSE,
                            "Link Order Id is invalid!");
                } else {
                    String orderId = data.getId();
                    AimingLinkLogger.info("LinkLib", "payload(link_order_id) = " + orderId);
                    try {
                        // The activity must forward its onActivityResult to handleActivityResult
                        // so the helper can match request code 10001 to this flow.
                        PurchaseAgent.this.helper.launchPurchaseFlow(PurchaseAgent.this.activity,
                                skuCode,
                                10001,
                                PurchaseAgent.this.purchaseFinishedListener,
                                orderId);
                    } catch (Exception e) {
                        // A failure to launch, for example because another flow is running, is
                        // reported as ERROR_GOOGLE_PURCHASE_FAILURE.
                        PurchaseAgent.this.buyListener.onBuyFailure(
                                BuyResult.ERROR_GOOGLE_PURCHASE_FAILURE,
                                "Other purchase flow is being processed: " + e.getMessage());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Here a 503 that is not purchase/disabled means ERROR_RETRY_LIMIT_EXCEEDED,
                // unlike verifyWithServer, where it means the outside service is unavailable; a
                // 404 means the link user is not found, and other statuses stay ERROR_UNKNOWN.
                BuyResult result = BuyResult.ERROR_UNKNOWN;
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    result = BuyResult.ERROR_NETWORK;
                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                    switch (error.getResponse().getStatus()) {
                        case 503:
                            // An empty or non-JSON body, or one without error content, is not
                            // purchase/disabled.
                            String errorCode = ErrorResponse.contentOf(error);
                            result = "purchase/disabled".equalsIgnoreCase(errorCode) ?
                                    BuyResult.ERROR_LINK_SERVER_PURCHASE_DISABLED :
                                    BuyResult.ERROR_RETRY_LIMIT_EXCEEDED;
                            break;
                        case 404:
                            result = BuyResult.ERROR_LINK_USER_NOT_FOUND;
                            break;
                        default:
                            break;
                    }
                }
                PurchaseAgent.this.buyListener.onBuyFailure(result, error.getMessage());
            }

            @Override
            public void success(LinkOrderId data, Response response) {
                handleOrderId(data, response);
            }
        });
    }

    /**
     * The SKU lookup runs on the AsyncTask background thread, and onPostExecute delivers the
     * result on the UI thread. A null list means failure, and errorMessage, written in the
     * background, gives the reason.
     */
    public void fetchProducts(final List<String> skus, final AimingLinkPurchase.FetchProductsListener fetchProductsListener) {
        new AsyncTask<String, Void, List<ProductInfo>>() {
            // Volatile because it is written in doInBackground and read in onPostExecute on
            // another thread.
            volatile String errorMessage = "";

            @Override
            protected List<ProductInfo> doInBackground(String... params) {
                return loadProducts(params);
            }

            @Override
            protected void onPostExecute(List<ProductInfo> result) {
                deliverResult(result);
            }

            protected void deliverResult(List<ProductInfo> result) {
                if (result == null) {
                    fetchProductsListener.onFailure(errorMessage);
                } else {
                    fetchProductsListener.onSuccess(result);
                }
            }

            protected List<ProductInfo> loadProducts(String... params) {
                Bundle skuDetailsData = new Bundle();
                // The SKUs are copied into an ArrayList because putStringArrayList takes only that
                // type.
                skuDetailsData.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));

                Bundle skuDetails;
                try {
                    // Calls the billing service directly with API version 3 and the "inapp" item
                    // type; any exception ends the fetch with onFailure and the exception's
                    // message.
                    skuDetails = PurchaseAgent.this.helper.mService.getSkuDetails(3, PurchaseAgent.this.activity.getPackageName(),
                            "inapp", skuDetailsData);
                } catch (Exception e) {
                    AimingLinkLogger.error("LinkLib", "error occur", e);
                    this.errorMessage = e.getMessage();
                    return null;
                }

                // A reply without DETAILS_LIST is a failure. Each detail string is parsed as JSON,
                // and one entry that fails to parse discards the whole list, including products
                // already parsed.
                if (skuDetails.containsKey("DETAILS_LIST")) {

                    List<ProductInfo> productList = new ArrayList<ProductInfo>();
                    for (String detail : skuDetails.getStringArrayList("DETAILS_LIST")) {
                        try {
                            SkuDetails product = new SkuDetails("inapp", detail);
                            productList.add(new ProductInfo(
                                    product.getSku(),
                                    product.getPrice(),
                                    product.getTitle(),
                                    product.getDescription()));
                        } catch (JSONException e) {
                            AimingLinkLogger.error("LinkLib", "Error occur", e);
                            this.errorMessage = e.getMessage();
                            return null;
                        }
                    }

                    return productList;
                } else {
                    this.errorMessage = "getSkuDetails does not contain RESPONSE_GET_SKU_DETAILS_LIST key";
                    AimingLinkLogger.info("linklib", this.errorMessage);
                    return null;
                }

            }
        }.execute();
    }

    /**
     * Returns true only when a helper exists and recognises the request; otherwise it returns
     * false so the caller can handle its own requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        AimingLinkLogger.info("linklib", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (this.helper != null) {
            if (this.helper.handleActivityResult(requestCode, resultCode, data)) {
                AimingLinkLogger.info("linklib", "onActivityResult handled by IABUtil.");
                return true;
            }
        }

        return false;
    }

    /**
     * Entry point of a restore. It is ignored after dispose; a failed query gives
     * ERROR_INVENTORY_FAILURE_FOR_RESTORE, and otherwise the owned purchases go to
     * restorePurchases.
     */
    private final IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            AimingLinkLogger.info("LinkLib", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (PurchaseAgent.this.helper == null) {
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                PurchaseAgent.this.buyListener.onBuyFailure(BuyResult.ERROR_INVENTORY_FAILURE_FOR_RESTORE, "Failed to query inventory: " + result);
            } else {
                AimingLinkLogger.info("LinkLib", "Query inventory was successful.");
                restorePurchases(result, inventory);
            }
        }
    };

    // Listener that's called when consumption of several purchases has finished
    private final IabHelper.OnConsumeMultiFinishedListener consumeMultiListener = new IabHelper.OnConsumeMultiFinishedListener() {
        // purchases and results are parallel lists, so results.get(i) belongs to purchases.get(i).
        // Each successful consumption is logged in full, looked up by payload, reported with its
        // stored gameInfo and delivered flag, and then removed from the map. A missing record, or
        // a failed consumption, is reported as ERROR_CONSUME_FAILURE; after a failed consumption
        // the record stays in the map.
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

            if (PurchaseAgent.this.helper != null) {
                for (int i = 0; i < purchases.size(); ++i) {
                    Purchase purchase = purchases.get(i);
                    IabResult result = results.get(i);

                    AimingLinkLogger.info("LinkLib", "Consumption finished. Purchase: " + purchase + ", result: " + result);

                    if (result.isSuccess()) {

                        AimingLinkLogger.info("LinkLib", "Consumption successful. Provisioning.");
                        String buyInfo = "";
                        buyInfo += "--------\n";
                        buyInfo += "time: " + purchase.getPurchaseTime() + "\n";
                        buyInfo += "state: " + purchase.getPurchaseState() + "\n";
                        buyInfo += "--------\n";
                        buyInfo += "sku: " + purchase.getSku() + "\n";
                        buyInfo += "order-id: " + purchase.getOrderId() + "\n";
                        buyInfo += "item-type: " + purchase.getItemType() + "\n";
                        buyInfo += "--------\n";
                        buyInfo += "payload: " + purchase.getDeveloperPayload() + "\n";
                        buyInfo += "token: " + purchase.getToken() + "\n";
                        buyInfo += "signature: " + purchase.getSignature() + "\n";
                        buyInfo += "--------\n";
                        buyInfo += purchase.getOriginalJson() + "\n";
                        AimingLinkLogger.info("LinkLib", buyInfo);

                        PurchaseRecord record = PurchaseAgent.this.getRecord(purchase.getDeveloperPayload());
                        if (record != null) {
                            PurchaseAgent.this.buyListener.onBuySuccess(purchase.getSku(), record.getGameInfo(), record.isDelivered());
                            // The entry is removed only after success is reported, so
                            // allPurchasesFinished no longer counts it.
                            PurchaseAgent.pendingPurchases.remove(purchase.getDeveloperPayload());
                        } else {
                            PurchaseAgent.this.buyListener.onBuyFailure(BuyResult.ERROR_CONSUME_FAILURE, "Cannot find purchase information!");
                        }

                    } else {
                        PurchaseAgent.this.buyListener.onBuyFailure(BuyResult.ERROR_CONSUME_FAILURE, "Error while consuming: " + result);
                    }
                }
            }
        }
    };

    // Callback for when a purchase is finished
    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // It is ignored after dispose. A billing failure gives ERROR_GOOGLE_PURCHASE_FAILURE, and
        // a blank payload gives ERROR_INVALID_PAYLOAD with no record stored and nothing consumed;
        // otherwise the purchase is recorded and sent to the server.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // If we were disposed of in the meantime, quit.
            if (PurchaseAgent.this.helper == null) {
                return;
            }

            if (result.isFailure()) {
                PurchaseAgent.this.buyListener.onBuyFailure(BuyResult.ERROR_GOOGLE_PURCHASE_FAILURE, "Error purchasing: " + result);
                return;
            }

            if (!verifyPurchase(purchase)) {
                PurchaseAgent.this.buyListener.onBuyFailure(BuyResult.ERROR_INVALID_PAYLOAD, "Error purchasing. Authenticity verification failed.");
                return;
            }

            AimingLinkLogger.info("LinkLib", "Purchase successful.");
            AimingLinkLogger.info("LinkLib", "purchased " + purchase.getSku());
            AimingLinkLogger.info("LinkLib", "payload " + purchase.getDeveloperPayload());
            // The unfinished record is stored before the server call, so a consumePending
            // triggered by another reply waits for this one.
            final PurchaseRecord record = new PurchaseRecord(purchase, false, false);
            putRecord(purchase.getDeveloperPayload(), record);

            verifyWithServer(purchase, new PurchaseCallback() {
                @Override
                public void onFailure(Purchase p, AimingLinkPurchase.BuyResult result1, String error) {
                    PurchaseRecord record = new PurchaseRecord(p, true, false);
                    putRecord(p.getDeveloperPayload(), record);
                    buyListener.onBuyFailure(result1, error);
                    consumePending();
                }

                @Override
                public void onSuccess(Purchase p, String gameInfo, boolean delivered) {
                    PurchaseRecord record = new PurchaseRecord(p, true, true, gameInfo, delivered);
                    putRecord(p.getDeveloperPayload(), record);
                    consumePending();
                }
            });

        }
    };

    /**
     * Starts a restore. The helper is used directly, so initialize must already have created it
     * and dispose must not have cleared it.
     */
    public void queryInventory() {
        AimingLinkLogger.info("LinkLib", "Setup successful. Querying inventory.");
        this.helper.queryInventoryAsync(this.queryInventoryListener);
    }

    /**
     * Setting helper to null makes every pending billing callback return early; the static map of
     * records is left as it is.
     */
    public void dispose() {
        if (this.helper != null) {
            this.helper.dispose();
            this.helper = null;
        }
    }
}
