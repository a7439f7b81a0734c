/*
 * Runs the Play billing exchange for one context. startSetup binds the service. Once
 * checkBillingSupported succeeds it sets setupDone, which launchPurchaseFlow, queryInventoryAsync
 * and consumeAsync require before they use mService. A purchase spans two calls that share
 * flowListener and flowRequestCode: launchPurchaseFlow opens the buy screen, and
 * handleActivityResult later matches the result and reports it. Inventory and consume work runs on
 * a new thread per call and reports through mainHandler. A purchase must pass verifySignature
 * before it becomes a Purchase, and dispose unbinds and ends the instance's use.
 */
package com.norlanex.link.purchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Google Play billing service (API version 3, in-app items): setup, purchase flow,
 * inventory query and consume. Each purchase's signature is checked with the public key given to
 * the constructor; a purchase that fails the check is refused.
 */
public class IabHelper {
    /**
     * Package-visible because IabResult.isSuccess compares against it.
     */
    static final int RESPONSE_OK = 0;
    /**
     * Reported when the buy screen returns RESULT_CANCELED without an error code.
     */
    private static final int RESPONSE_USER_CANCELED = 1;

    // The helper's own failures are negative, apart from the billing service's codes.
    private static final int FAILED_NO_SERVICE = -1;
    private static final int FAILED_REMOTE = -2;
    private static final int FAILED_BAD_RESPONSE = -3;
    /**
     * handleActivityResult reports this for a purchase that fails the key check, while
     * queryPurchases just skips that item.
     */
    private static final int FAILED_SIGNATURE = -4;
    /**
     * Used when startIntentSenderForResult cannot send the buy intent.
     */
    private static final int FAILED_SEND_INTENT = -5;

    /**
     * Version passed on every billing call.
     */
    private static final int API_VERSION = 3;
    /**
     * The only item type used: every buy, query and consume here passes it.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    /**
     * Called from onServiceConnected after the support check, or directly inside startSetup when
     * binding fails.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Gets a null purchase on every failure. It is called from launchPurchaseFlow when the flow
     * cannot start, otherwise from handleActivityResult.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Runs on the main thread. The inventory holds whatever verified purchases were read before
     * any failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * Runs on the main thread with the caller's list and one result per purchase at the same
     * index.
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** The bound billing service; null until setup has connected, and after dispose. */
    public IInAppBillingService mService;

    private final Context context;
    /**
     * Base64 X509 key, decoded again in every verifySignature call; a key that fails to decode
     * refuses every purchase.
     */
    private final String publicKey;
    /**
     * Posts worker-thread results back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debug;
    /**
     * True only after checkBillingSupported succeeds; cleared on disconnect and on dispose.
     */
    private boolean setupDone;
    /**
     * Never cleared, so a connection that arrives after dispose is ignored.
     */
    private boolean disposed;
    /**
     * Kept so dispose can unbind; null when binding failed or after dispose.
     */
    private ServiceConnection connection;
    // Set while a purchase flow waits for its activity result.
    private OnIabPurchaseFinishedListener flowListener;
    /**
     * Request code the waiting flow was started with; handleActivityResult ignores other codes.
     */
    private int flowRequestCode;

    /**
     * Nothing is checked here; the key is used only when a signature is verified.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.publicKey = base64PublicKey;
    }

    /**
     * Only gates logDebug output.
     */
    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    /**
     * Binds the Play billing service and checks that it supports in-app items. The listener gets a
     * failure when the service cannot be bound or hands back no binder.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Built before bindService so that dispose can later pass the same object to
        // unbindService.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose neither sets mService nor calls the
                // listener.
                if (disposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(binder);
                // ServiceConnection callbacks come on the main thread, so the listener runs there
                // in this case.
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect setupDone is false, so later operations throw
                // IllegalStateException until setup succeeds again; no listener is told.
                mService = null;
                setupDone = false;
            }
        };

        // The action and the explicit package must match the Play Store's billing service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            // A SecurityException from the bind is handled like a failed bind.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // connection is dropped so dispose does not unbind something never bound. The failure
        // reaches the listener synchronously, on the caller's thread.
        if (!bound) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(FAILED_NO_SERVICE, "Billing service unavailable on device."));
        }
    }

    private IabResult checkBillingSupported() {
        if (mService == null) {
            return new IabResult(FAILED_NO_SERVICE, "Billing service unavailable on device.");
        }
        try {
            // Asks whether in-app items are supported at version 3 for this app's package.
            int response = mService.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            if (response != RESPONSE_OK) {
                // A non-zero code from the service becomes the result's response as is.
                return new IabResult(response, "In-app billing is not supported.");
            }
        } catch (RemoteException e) {
            return new IabResult(FAILED_REMOTE, "RemoteException while setting up in-app billing.");
        }
        // The only place setupDone becomes true.
        setupDone = true;
        logDebug("Setup successful.");
        return new IabResult(RESPONSE_OK, "Setup successful.");
    }

    /**
     * Gets a buy intent for the sku and starts it for result; the result must come back through
     * handleActivityResult. Throws IllegalStateException before setup and while another flow runs.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        // Throws on the caller's thread, and the listener is not called.
        checkSetupDone("launchPurchaseFlow");
        // flowListener and flowRequestCode hold a single flow, so a second launch before the first
        // result throws.
        if (flowListener != null) {
            throw new IllegalStateException("Another purchase flow is in progress.");
        }

        IabResult result;
        try {
            // payload is sent to Play, which hands it back as the purchase's developerPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            // A null bundle gives FAILED_BAD_RESPONSE, and an absent RESPONSE_CODE counts as OK.
            int response = responseCode(buyIntentBundle);
            // BUY_INTENT is read only on an OK answer; an error answer is reported by its code.
            PendingIntent pendingIntent = response == RESPONSE_OK
                    ? (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT") : null;
            if (response != RESPONSE_OK) {
                result = new IabResult(response, "Unable to buy item " + sku + ".");
            } else if (pendingIntent == null) {
                result = new IabResult(FAILED_BAD_RESPONSE, "No buy intent for item " + sku + ".");
            } else {
                // Set before the screen starts so the activity result can be matched; cleared
                // again if sending throws.
                flowListener = listener;
                flowRequestCode = requestCode;
                logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
                // The result comes later through the activity's onActivityResult, which must pass
                // it to handleActivityResult. This path returns without calling the listener.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            flowListener = null;
            result = new IabResult(FAILED_SEND_INTENT, "Failed to send the buy intent.");
        } catch (RemoteException e) {
            // Only getBuyIntent throws this, before flowListener is set, so there is no flow state
            // to clear.
            result = new IabResult(FAILED_REMOTE, "RemoteException while launching the purchase flow.");
        }
        // Every failure reaches the listener synchronously, with a null purchase.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Returns false for a result that is not the running purchase flow's. Otherwise reports the
     * purchase, which is refused unless its signature verifies with the public key.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller the result is not this flow's. This is also the answer
        // once dispose has dropped the flow.
        if (flowListener == null || requestCode != flowRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = flowListener;
        // Cleared before the listener runs, so the listener may start a new flow.
        flowListener = null;

        // Missing data or extras count as OK, so resultCode decides. RESULT_CANCELED with no
        // extras gives 1 and "User canceled.". RESULT_OK with RESPONSE_CODE 7 stays 7 and gives
        // "Purchase failed.". RESULT_OK with no extras goes on to read the purchase.
        int response = (data == null || data.getExtras() == null) ? RESPONSE_OK : responseCode(data.getExtras());
        if (response == RESPONSE_OK && resultCode == Activity.RESULT_CANCELED) {
            response = RESPONSE_USER_CANCELED;
        } else if (response == RESPONSE_OK && resultCode != Activity.RESULT_OK) {
            // Any other result code with an OK response becomes -3.
            response = FAILED_BAD_RESPONSE;
        }
        if (response != RESPONSE_OK) {
            String message = response == RESPONSE_USER_CANCELED ? "User canceled." : "Purchase failed.";
            listener.onIabPurchaseFinished(new IabResult(response, message), null);
            return true;
        }

        // With null data after RESULT_OK both values are null, and the result is -3.
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        IabResult result;
        Purchase purchase = null;
        if (purchaseData == null || signature == null) {
            result = new IabResult(FAILED_BAD_RESPONSE, "Purchase data or signature missing.");
        } else if (!verifySignature(purchaseData, signature)) {
            result = new IabResult(FAILED_SIGNATURE, "Signature verification failed.");
        } else {
            try {
                // Throws JSONException when the data is not a JSON object, which is reported as
                // -3.
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                result = new IabResult(RESPONSE_OK, "Success.");
            } catch (JSONException e) {
                result = new IabResult(FAILED_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Reads the owned purchases on a background thread, keeps those whose signature verifies, and
     * reports on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Throws on the caller's thread before any thread starts.
        checkSetupDone("queryInventory");
        // mService is read once here; the worker keeps this reference even if dispose later clears
        // the field.
        final IInAppBillingService service = mService;
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Passed to the listener even on failure, holding what earlier pages added.
                final Inventory inventory = new Inventory();
                IabResult queried;
                try {
                    queried = queryPurchases(service, packageName, inventory);
                } catch (RemoteException e) {
                    queried = new IabResult(FAILED_REMOTE, "RemoteException while refreshing inventory.");
                } catch (JSONException e) {
                    queried = new IabResult(FAILED_BAD_RESPONSE, "Failed to parse purchase data.");
                }
                final IabResult result = queried;
                // Whether the query succeeded or one of the caught exceptions ended it, the
                // outcome is posted to the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(IInAppBillingService service, String packageName, Inventory inventory)
            throws RemoteException, JSONException {
        // A null token asks for the first page.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
            int response = responseCode(owned);
            // An error code on any page ends the query; purchases from earlier pages stay in the
            // inventory.
            if (response != RESPONSE_OK) {
                return new IabResult(response, "Error refreshing inventory.");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures are paired by index, so both lists must exist and be the same
            // length.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return new IabResult(FAILED_BAD_RESPONSE, "Bad inventory response.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                // A purchase that fails the check is skipped, not counted as a failure.
                if (verifySignature(dataList.get(i), signatureList.get(i))) {
                    // A parse error here throws out of the loop, and the whole query reports -3.
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                } else {
                    logDebug("Skipping a purchase whose signature does not verify: " + dataList.get(i));
                }
            }
            // Example: the first page returns token "t" and the second returns none. getPurchases
            // then runs twice, and the loop ends on the empty token.
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return new IabResult(RESPONSE_OK, "Inventory refreshed.");
    }

    /**
     * Consumes each purchase on a background thread and reports both lists, by the same index, on
     * the main thread.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        // Same single read of mService as in queryInventoryAsync.
        final IInAppBillingService service = mService;
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one after another; a failed one does not stop the rest.
                for (Purchase purchase : purchases) {
                    results.add(consume(service, packageName, purchase));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // results.get(i) is the outcome for purchases.get(i).
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    private IabResult consume(IInAppBillingService service, String packageName, Purchase purchase) {
        // Purchase stores "" for a missing purchaseToken; that is refused here without calling the
        // service.
        if (TextUtils.isEmpty(purchase.getToken())) {
            return new IabResult(FAILED_BAD_RESPONSE, "No purchase token for " + purchase.getSku() + ".");
        }
        try {
            // The service answers with a response code, 0 on success.
            int response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
            if (response != RESPONSE_OK) {
                return new IabResult(response, "Error consuming " + purchase.getSku() + ".");
            }
        } catch (RemoteException e) {
            return new IabResult(FAILED_REMOTE, "RemoteException while consuming " + purchase.getSku() + ".");
        }
        return new IabResult(RESPONSE_OK, "Consumed " + purchase.getSku() + ".");
    }

    public void dispose() {
        // disposed is never reset. With setupDone false, later purchase, query and consume calls
        // throw.
        disposed = true;
        setupDone = false;
        if (connection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection it does not know;
                // that is only logged.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                logDebug("Billing service was not bound: " + e.getMessage());
            }
            connection = null;
        }
        mService = null;
        // A waiting flow is dropped: its listener is never called, and handleActivityResult then
        // returns false.
        flowListener = null;
    }

    /**
     * RSA SHA1 check of the purchase JSON with the X509 public key decoded from base64. Any failure
     * to decode the key or to verify refuses the purchase.
     */
    private boolean verifySignature(String signedData, String signature) {
        try {
            // The key is decoded on every call; a bad key or bad base64 throws into the catch and
            // refuses the purchase.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON string exactly as received.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature refused: " + e);
            return false;
        }
    }

    /** RESPONSE_CODE of a billing answer; a missing code means OK, a missing answer is bad. */
    private static int responseCode(Bundle bundle) {
        // A null answer counts as bad.
        if (bundle == null) {
            return FAILED_BAD_RESPONSE;
        }
        Object code = bundle.get("RESPONSE_CODE");
        // An absent code counts as OK.
        if (code == null) {
            return RESPONSE_OK;
        }
        // Number covers both Integer and Long codes, so a Long 0 gives 0; any other type gives -3.
        return code instanceof Number ? ((Number) code).intValue() : FAILED_BAD_RESPONSE;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IabHelper is not set up; cannot run " + operation + ".");
        }
    }

    private void logDebug(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
