/*
 * Drives AimingLinkPurchase under Robolectric against the shared test link server's purchase
 * routes and a BillingStandIn bound as the in-app billing service. setUp resets statics, builds an
 * activity, and waits for AimingLinkAuth to hand out a link auth token, so every test starts
 * signed in. BuyListener callbacks are recorded as strings in got, other listeners' answers land
 * in results, and tests poll both with waitFor. Paid purchases fail the real signature check, so
 * tests feed them in past it by calling the agent's private IabHelper listeners through
 * reflection. answerWith points ApiClient at a local HttpServer to produce any status.
 */
package com.norlanex.link.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.os.UserManager;
import android.widget.NumberPicker;

import com.android.vending.billing.BillingStandIn;
import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.ApiClient;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableResultAge;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableResultSetting;
import com.norlanex.link.purchase.AimingLinkPurchase.BuyResult;
import com.norlanex.link.purchase.AimingLinkPurchase.RequestBirthDateResult;
import com.norlanex.link.purchase.agent.PurchaseAgent;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.ui.BirthDialogFragment;
import com.norlanex.link.purchase.util.IabHelper;
import com.norlanex.link.purchase.util.IabResult;
import com.norlanex.link.purchase.util.Inventory;
import com.norlanex.link.purchase.util.Purchase;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import linkserver.PurchaseRoutes;
import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AimingLinkPurchaseTest {
    /**
     * Tests toggle this with setEnabled and register payloads with acceptReceipt; tearDown
     * switches it back on.
     */
    private final PurchaseRoutes server = TestSupport.server().purchase();
    /**
     * Each BuyListener callback appends one string ("init ok", "init failed", "sku gameInfo
     * delivered", or the BuyResult name), so assertions compare plain text.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * Holds the token during setUp, then products, messages or result enums from the other
     * listeners; mixed types, so tests assert exact order.
     */
    private final List<Object> results = new ArrayList<>();
    private Activity activity;
    private BillingStandIn billing;
    /**
     * Created lazily by answerWith and stopped in tearDown.
     */
    private HttpServer own;
    /**
     * Read on every request, so changing ownStatus or ownBody affects later calls without
     * restarting the server.
     */
    private int ownStatus;
    private String ownBody = "{\"error_content\":\"external/unavailable\"}";

    private final AimingLinkPurchase.BuyListener listener = new AimingLinkPurchase.BuyListener() {
        public void onInitializeFailure(String message) { got.add("init failed"); }
        public void onInitializeSuccess() { got.add("init ok"); }
        public void onBuySuccess(String sku, String gameInfo, boolean delivered) { got.add(sku + " " + gameInfo + " " + delivered); }
        public void onBuyFailure(BuyResult result, String message) { got.add(result.name()); }
    };

    /**
     * Statics are reset first so nothing from an earlier test leaks in; the token must arrive
     * before any test runs, and results is then cleared so tests count from zero.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = new BillingStandIn(activity.getApplication());
        AimingLinkAuth.initialize(activity);
        AimingLinkAuth.requestLinkAuthToken(activity, new AimingLinkAuth.LinkAuthTokenListener() {
            public void onFailure(AimingLinkAuth.LinkAuthTokenError error, String message) { }
            public void onSuccess(String token) { results.add(token); }
        });
        waitFor(() -> results.size() == 1);
        results.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Some tests switch purchasing off; it is switched back on even when a test fails midway.
        server.setEnabled(true);
        // Clears the adapter so the next test's calls do not go to this test's own server, which
        // is stopped just below.
        TestSupport.setStatic(ApiClient.class, "adapter", null);
        if (own != null) {
            own.stop(0);
        }
    }

    private void initialize() {
        // Cleared first, so the single callback awaited is the one from this initialize call.
        got.clear();
        AimingLinkPurchase.initialize(activity, listener);
        waitFor(() -> got.size() == 1);
    }

    private void initializeWithBilling() {
        // Without this binding initialize reports "init failed", as the first test shows.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), billing);
        initialize();
        assertEquals("init ok", got.remove(0));
    }

    private void awaitResult(String expected) {
        // Expects exactly one new callback and removes it, leaving got empty for the next step.
        waitFor(() -> got.size() == 1);
        assertEquals(expected, got.remove(0));
    }

    /** buyProduct as the game calls it, paid on the stand-in's screen; returns the paid purchase. */
    private Purchase buyUpToSignature(String sku, String gameInfo) throws Exception {
        // Price "$1"; the SKU doubles as title and description.
        billing.addProduct(sku, "$1", sku, sku);
        // The previous request is kept so the wait detects a new one instead of matching an
        // earlier buy's request.
        IntentSenderRequest before = shadowOf(activity).getLastIntentSenderRequest();
        AimingLinkPurchase.buyProduct(activity, sku, gameInfo);
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != before);
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // Unwraps the pending intent inside the RoboIntentSender to read the extras buyProduct
        // sent: the SKU and the developer payload.
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        assertEquals(sku, screen.getStringExtra(BillingStandIn.EXTRA_SKU));
        // Paying records the SKU as owned and returns the result intent; the payload is handed
        // back so the purchase carries it.
        Intent paid = billing.pay(sku, screen.getStringExtra(BillingStandIn.EXTRA_PAYLOAD));
        // True because the request code is the agent's; the purchase then fails the signature
        // check and is reported as ERROR_GOOGLE_PURCHASE_FAILURE.
        assertTrue(AimingLinkPurchase.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, paid));
        assertEquals(Arrays.asList(BuyResult.ERROR_GOOGLE_PURCHASE_FAILURE.name()), got);
        got.clear();
        // Rebuilt from the purchase data with an empty signature; its developer payload is the key
        // tests give to acceptReceipt.
        return new Purchase("inapp", paid.getStringExtra("INAPP_PURCHASE_DATA"), "");
    }

    private Object agentField(String name) throws Exception {
        Field field = PurchaseAgent.class.getDeclaredField(name);
        field.setAccessible(true);
        // The agent is looked up in AimingLinkPurchase's static sessionsByActivity map, so
        // initialize must have run for this activity; otherwise the lookup yields null and
        // field.get throws.
        return field.get(((Map<?, ?>) TestSupport.getStatic(AimingLinkPurchase.class, "sessionsByActivity")).get(activity));
    }

    /** Begins behind the signature check: what IabHelper calls once a purchase passed it. */
    private void passSignatureCheck(Purchase purchase) throws Exception {
        ((IabHelper.OnIabPurchaseFinishedListener) agentField("purchaseFinishedListener"))
                .onIabPurchaseFinished(new IabResult(0, "Success."), purchase);
    }

    private List<String> owned() {
        // SKUs the billing service still holds; consumed purchases drop out, so an empty list
        // means everything was consumed.
        return billing.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    /** Serves every later call from a server of the test's own that answers status. */
    private void answerWith(int status) throws Exception {
        // Set on every call, while the server is built only once, so later calls just change the
        // status.
        ownStatus = status;
        if (own == null) {
            // Port 0 lets the system pick a free port.
            own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            own.createContext("/", ex -> {
                byte[] body = ownBody.getBytes();
                // Length -1 tells HttpServer there is no body, which the empty-body case needs; 0
                // would mean a chunked body.
                ex.sendResponseHeaders(ownStatus, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            own.start();
            // Cleared first, as in tearDown, then rebuilt for this server's port.
            TestSupport.setStatic(ApiClient.class, "adapter", null);
            ApiClient.createAdapter("http://127.0.0.1:" + own.getAddress().getPort());
        }
    }

    @Test
    public void initializeSucceedsOnlyWithTheBillingService() throws Exception {
        initialize();
        // No billing service is bound for this first activity.
        assertEquals("init failed", got.get(0));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        initializeWithBilling();
        // Request code 10001 with no purchase in flight is not handled, so false.
        assertFalse(AimingLinkPurchase.onActivityResult(activity, 10001, Activity.RESULT_OK, new Intent()));
        AimingLinkPurchase.onDestroy(activity);
        // onDestroy unbinds exactly the one billing connection.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void buyProductIsRefusedAtTheSignatureCheck() throws Exception {
        initializeWithBilling();
        buyUpToSignature("gem", "player-1");
        // The refused purchase is not consumed and stays owned, and nothing is left in
        // PurchaseAgent's static pendingPurchases.
        assertEquals(Arrays.asList("gem"), owned());
        assertTrue(((Map<?, ?>) TestSupport.getStatic(PurchaseAgent.class, "pendingPurchases")).isEmpty());
    }

    @Test
    public void checkedPurchaseIsConsumedAndDelivered() throws Exception {
        initializeWithBilling();
        Purchase first = buyUpToSignature("gem", "player-1");
        Purchase second = buyUpToSignature("coin", "player-2");
        // Status 200 reports delivered as true and 201 as false, as the two awaited results show.
        server.acceptReceipt(first.getDeveloperPayload(), 200);
        server.acceptReceipt(second.getDeveloperPayload(), 201);

        // Each purchase is fed in and awaited in turn, so got holds one result at a time.
        passSignatureCheck(first);
        awaitResult("gem player-1 true");
        passSignatureCheck(second);
        awaitResult("coin player-2 false");
        assertTrue(owned().isEmpty());
    }

    @Test
    public void serverAnswersMapToBuyResults() throws Exception {
        initializeWithBilling();
        Purchase refused = buyUpToSignature("gem", "player-1");
        passSignatureCheck(refused);
        // No receipt was registered for this payload.
        awaitResult("ERROR_INCORRECT_RECEIPT");
        passSignatureCheck(new Purchase("inapp", billing.own("coin", "no-such-order"), ""));
        awaitResult("ERROR_NOT_FOUND");
        // Neither failure consumes its purchase, so both stay owned.
        assertEquals(Arrays.asList("gem", "coin"), owned());

        // With purchasing switched off, both delivery and a fresh buyProduct report
        // ERROR_LINK_SERVER_PURCHASE_DISABLED.
        server.setEnabled(false);
        passSignatureCheck(new Purchase("inapp", billing.own("ruby", "order-3"), ""));
        awaitResult("ERROR_LINK_SERVER_PURCHASE_DISABLED");
        AimingLinkPurchase.buyProduct(activity, "pearl", "player-1");
        awaitResult("ERROR_LINK_SERVER_PURCHASE_DISABLED");
        server.setEnabled(true);
        // A token the server does not know makes buyProduct fail with ERROR_LINK_USER_NOT_FOUND.
        AimingLinkGlobal.getInstance().setLinkAuthToken("unknown-user");
        AimingLinkPurchase.buyProduct(activity, "pearl", "player-1");
        awaitResult("ERROR_LINK_USER_NOT_FOUND");

        // From here every call goes to the test's own server: 500 maps to
        // ERROR_GAME_SERVER_DELIVER_FAILED, 503 to ERROR_EXTERNAL_SERVICE_UNAVAILABLE on delivery
        // and to ERROR_RETRY_LIMIT_EXCEEDED on a new buy.
        answerWith(500);
        passSignatureCheck(new Purchase("inapp", billing.own("opal", "order-4"), ""));
        awaitResult("ERROR_GAME_SERVER_DELIVER_FAILED");
        answerWith(503);
        passSignatureCheck(new Purchase("inapp", billing.own("jade", "order-5"), ""));
        awaitResult("ERROR_EXTERNAL_SERVICE_UNAVAILABLE");
        AimingLinkPurchase.buyProduct(activity, "pearl", "player-1");
        awaitResult("ERROR_RETRY_LIMIT_EXCEEDED");
        // A 503 without a body, as from a proxy, is not purchasing switched off.
        ownBody = "";
        passSignatureCheck(new Purchase("inapp", billing.own("onyx", "order-6"), ""));
        awaitResult("ERROR_EXTERNAL_SERVICE_UNAVAILABLE");
        AimingLinkPurchase.buyProduct(activity, "pearl", "player-1");
        awaitResult("ERROR_RETRY_LIMIT_EXCEEDED");
    }

    @Test
    public void restoreDeliversOwnedPurchasesTheServerAccepts() throws Exception {
        initializeWithBilling();
        Purchase accepted = buyUpToSignature("gem", "player-1");
        Purchase refused = buyUpToSignature("coin", "player-2");
        server.acceptReceipt(accepted.getDeveloperPayload(), 200);

        // The stand-in's purchases carry no valid signature, so the real query finds nothing.
        AimingLinkPurchase.restoreProducts(activity);
        // Reported without an explicit wait here; awaitResult polls for it.
        awaitResult("ERROR_NO_NEED_TO_RESTORE");

        // Inventory has no public way to add purchases, so its private addPurchase is called
        // through reflection.
        Inventory inventory = new Inventory();
        Method add = Inventory.class.getDeclaredMethod("addPurchase", Purchase.class);
        add.setAccessible(true);
        add.invoke(inventory, accepted);
        add.invoke(inventory, refused);
        // A third purchase owned directly with an empty second argument to own.
        add.invoke(inventory, new Purchase("inapp", billing.own("ruby", ""), ""));
        IabHelper.QueryInventoryFinishedListener query =
                (IabHelper.QueryInventoryFinishedListener) agentField("queryInventoryListener");
        // Calls the agent's query listener as IabHelper would after a successful query.
        query.onQueryInventoryFinished(new IabResult(0, "Inventory refreshed."), inventory);
        // Only two callbacks are awaited; their order is not fixed, hence containsAll.
        waitFor(() -> got.size() == 2);
        assertTrue(got.containsAll(Arrays.asList("gem player-1 true", "ERROR_INCORRECT_RECEIPT")));
        // The accepted gem is consumed; the refused coin and the ruby remain owned.
        assertEquals(Arrays.asList("coin", "ruby"), owned());

        got.clear();
        // A failed query is reported on the calling thread, since got is checked without waiting.
        query.onQueryInventoryFinished(new IabResult(6, "Error refreshing inventory."), new Inventory());
        assertEquals(Arrays.asList("ERROR_INVENTORY_FAILURE_FOR_RESTORE"), got);
    }

    @Test
    public void fetchStoreProductsReadsTheCatalog() throws Exception {
        initializeWithBilling();
        billing.addProduct("gem", "$0.99", "Gem", "One gem");
        // "unknown" is not in the catalog and is simply left out of the result.
        AimingLinkPurchase.fetchStoreProducts(activity, Arrays.asList("gem", "unknown"),
                new AimingLinkPurchase.FetchProductsListener() {
            public void onSuccess(List<ProductInfo> products) { results.addAll(products); }
            public void onFailure(String message) { results.add(message); }
        });
        // Waits for any answer, so a failure message would also end the wait and then fail the
        // size check.
        waitFor(() -> !results.isEmpty());
        assertEquals(1, results.size());
        ProductInfo gem = (ProductInfo) results.get(0);
        // The four fields come back in addProduct's argument order: SKU, price, title,
        // description.
        assertEquals(Arrays.asList("gem", "$0.99", "Gem", "One gem"),
                Arrays.asList(gem.getSku(), gem.getPrice(), gem.getTitle(), gem.getDescription()));
    }

    @Test
    public void settingCheckReportsProfileThenServer() throws Exception {
        // A DISALLOW_MODIFY_ACCOUNTS restriction makes the check report a restricted profile.
        shadowOf((UserManager) activity.getSystemService(Context.USER_SERVICE))
                .setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
        AimingLinkPurchase.checkAvailableBySetting(activity, results::add);
        // The restriction is lifted before the next call, so later answers depend only on the
        // server setting.
        shadowOf((UserManager) activity.getSystemService(Context.USER_SERVICE))
                .setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
        server.setEnabled(false);
        AimingLinkPurchase.checkAvailableBySetting(activity, results::add);
        waitFor(() -> results.size() == 2);
        server.setEnabled(true);
        AimingLinkPurchase.checkAvailableBySetting(activity, results::add);
        waitFor(() -> results.size() == 3);
        assertEquals(Arrays.asList(AvailableResultSetting.UNAVAILABLE_RESTRICTED_PROFILE,
                AvailableResultSetting.UNAVAILABLE_SERVER_SETTING, AvailableResultSetting.AVAILABLE), results);
    }

    /**
     * Waits for a dialog other than previous; with null it waits for any dialog.
     */
    private AlertDialog alertAfter(AlertDialog previous) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the birth dialog: a year and month, confirmed (returns that confirm), or (year 0) cancel. */
    private AlertDialog answerBirthDialog(int year, int month) {
        // The fragment's static instance and its dialog appear asynchronously, so both are
        // awaited.
        waitFor(() -> BirthDialogFragment.instance != null && BirthDialogFragment.instance.getDialog() != null);
        Dialog dialog = BirthDialogFragment.instance.getDialog();
        if (year == 0) {
            dialog.findViewById(R.id.linklib_fragment_dialog_birth_close_button).performClick();
            return null;
        }
        NumberPicker years = dialog.findViewById(R.id.linklib_fragment_dialog_birth_year_picker);
        // The picker's value is an index into its displayed strings, so the year's text is looked
        // up; a year not shown gives -1.
        years.setValue(Arrays.asList(years.getDisplayedValues()).indexOf("" + year));
        ((NumberPicker) dialog.findViewById(R.id.linklib_fragment_dialog_birth_month_picker)).setValue(month);
        // The OK button opens a confirmation AlertDialog; the one before it is kept so alertAfter
        // finds the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.linklib_fragment_dialog_birth_ok_button).performClick();
        AlertDialog confirm = alertAfter(before);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return confirm;
    }

    @Test
    public void ageCheckAsksTheBirthDateOnceThenPassesAnAdult() throws Exception {
        AimingLinkPurchase.checkAvailableByAge(activity, results::add);
        // Year 0 presses the close button, which reports UNAVAILABLE_CANCELED.
        answerBirthDialog(0, 0);
        AimingLinkPurchase.checkAvailableByAge(activity, results::add);
        answerBirthDialog(1990, 4);
        waitFor(() -> results.size() == 2);
        // The birth date is stored after the first confirmed answer, so this check answers
        // AVAILABLE with no dialog and BirthDialogFragment.instance stays null.
        AimingLinkPurchase.checkAvailableByAge(activity, results::add);
        waitFor(() -> results.size() == 3);
        assertNull(BirthDialogFragment.instance);
        assertEquals(Arrays.asList(AvailableResultAge.UNAVAILABLE_CANCELED, AvailableResultAge.AVAILABLE,
                AvailableResultAge.AVAILABLE), results);
    }

    @Test
    public void ageCheckLetsAChildBuyOnlyWithConsent() throws Exception {
        AimingLinkPurchase.checkAvailableByAge(activity, results::add);
        // A child's birth year (ten years back) leads to a consent dialog after the confirmation;
        // its positive button yields AVAILABLE.
        AlertDialog before = alertAfter(answerBirthDialog(Calendar.getInstance().get(Calendar.YEAR) - 10, 1));
        before.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Later checks skip the birth dialog and go straight to the consent dialog.
        AimingLinkPurchase.checkAvailableByAge(activity, results::add);
        before = alertAfter(before);
        before.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining opens a refusal dialog, and nothing is reported until it is dismissed, hence
        // the size check of 1.
        AlertDialog refusal = alertAfter(before);
        assertEquals(1, results.size());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> results.size() == 2);
        assertEquals(Arrays.asList(AvailableResultAge.AVAILABLE,
                AvailableResultAge.UNAVAILABLE_CHILD_WITHOUT_PARENT), results);
    }

    @Test
    public void requestBirthDateReportsEachServerAnswer() throws Exception {
        AimingLinkPurchase.RequestBirthDateListener birthListener = new AimingLinkPurchase.RequestBirthDateListener() {
            public void onSuccess(int year, int month) { results.add(year + "/" + month); }
            public void onFailure(RequestBirthDateResult result, String message) { results.add(result); }
        };
        // No birth date yet gives ERROR_NOT_REGISTERED.
        AimingLinkPurchase.requestBirthDate(activity, birthListener);
        waitFor(() -> results.size() == 1);
        AimingLinkPurchase.checkAvailableByAge(activity, results::add);
        answerBirthDialog(1990, 4);
        waitFor(() -> results.size() == 2);
        // After the age check stored 1990/4, the same date comes back as "1990/4".
        AimingLinkPurchase.requestBirthDate(activity, birthListener);
        waitFor(() -> results.size() == 3);
        AimingLinkGlobal.getInstance().setLinkAuthToken("unknown-user");
        AimingLinkPurchase.requestBirthDate(activity, birthListener);
        waitFor(() -> results.size() == 4);
        assertEquals(Arrays.asList(RequestBirthDateResult.ERROR_NOT_REGISTERED, AvailableResultAge.AVAILABLE, "1990/4",
                RequestBirthDateResult.ERROR_LINK_USER_NOT_FOUND), results);
    }
}
