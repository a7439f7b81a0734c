/*
 * Drives AndroidPlatform the way the engine calls it. Tests check the lines in EngineLog.calls,
 * the link server's state through server() and the API factories, and Track.calls. setUp resets
 * statics and the platform singleton and routes the Play billing bind to a BillingStandIn. It then
 * runs javaInitPlatform, so each test starts with a new platform. Asynchronous results are awaited
 * by polling with waitFor.
 */
package com.dordenix.platform;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.twitter.sdk.android.core.identity.TwitterAuthClient.*;
import static support.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingStandIn;
import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.api.AuthApiFactory;
import com.norlanex.link.auth.model.ConnectProviderRequestBody;
import com.norlanex.link.auth.ui.ConnectUiFragment;
import com.norlanex.link.auth.ui.RestoreUiFragment;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.ApiClient;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.agent.PurchaseAgent;
import com.norlanex.link.purchase.api.PurchaseApiFactory;
import com.norlanex.link.purchase.model.PurchaseAgesRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersResponse;
import com.norlanex.link.purchase.util.IabHelper.OnIabPurchaseFinishedListener;
import com.norlanex.link.purchase.util.IabResult;
import com.norlanex.link.purchase.util.Purchase;

import enginestub.EngineLog;
import it.partytrack.sdk.Track;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAlertDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** AndroidPlatform called as the engine calls it; results read from the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformTest {
	private Activity activity;
	private BillingStandIn billing;
	private AndroidPlatform ap;

	@Before
	public void setUp() throws Exception {
		// Static state from earlier tests is reset before the platform is rebuilt.
		resetStatics();
		server();
		// ApiClient's static adapter is nulled so none built in an earlier test carries over.
		setStatic(ApiClient.class, "adapter", null);
		Class.forName("com.norlanex.losrega.jason"); // loads the engine stand-in
		// Cleared so getInstance below builds a new platform.
		AndroidPlatform.mInstance = null;
		// Global link settings start null; apInit fills them in.
		AimingLinkGlobal.initialize(null, null, null, null);
		EngineLog.calls.clear();
		Track.calls.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		billing = new BillingStandIn(activity);
		// The intent matches the one IabHelper.startSetup binds with, in action and package, so
		// the bind reaches billing.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), billing);
		ap = AndroidPlatform.getInstance();
		AndroidPlatform.javaInitPlatform(activity);
	}

	@After
	public void tearDown() throws Exception {
		// Both are reset because they outlive a test, and settingOffGives1 turns purchase off.
		setStatic(ApiClient.class, "adapter", null);
		server().purchase().setEnabled(true);
	}

	/**
	 * Polls until the engine log holds exactly this line.
	 */
	private static void waitLine(String line) {
		waitFor(() -> EngineLog.calls.contains(line));
	}

	/**
	 * Expected login report: code 0, "0", then the quoted token.
	 */
	private static String loginLine(String token) {
		return "logincallback(0, \"0\", \"" + token + "\")";
	}

	/** apInit and apLogin, until the setting check answered; returns the token. */
	private String login() {
		ap.apInit(0, 0, "");
		ap.apLogin();
		// Either flag ends the wait, so login returns once the purchase check has answered,
		// whether or not it allowed buying.
		waitFor(() -> ap.mCanPurchase || ap.mCheckPurchaseFinish);
		return ap.mAuthToken;
	}

	/** Runs one link server call and returns its answer. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object call(Consumer<Callback> request) {
		// An array so the anonymous callback can store the answer.
		Object[] got = { null };
		request.accept(new Callback() {
			public void success(Object t, Response r) {
				got[0] = t;
			}

			public void failure(RetrofitError e) {
				// A failed call fails the test at once.
				fail(e.getMessage());
			}
		});
		// Only a non-null body ends the wait.
		waitFor(() -> got[0] != null);
		return got[0];
	}

	private static void postBirthYear(String token, int year) {
		// Posts the given year with month 1.
		call(cb -> PurchaseApiFactory.create(URL_BASE).postPurchaseAges(new PurchaseAgesRequestBody(token, year, 1), cb));
	}

	private static AlertDialog nextDialog(AlertDialog old) {
		// Waits for a dialog other than old; with null it waits for the first dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void initSetsUpAuthAndPurchaseThenRestores() {
		ap.apInit(0, 0, "");
		// apInit points the link base URL at the test server.
		assertEquals(URL_BASE, AimingLinkGlobal.getInstance().getLinkBaseUrl());
		// Nothing owned: the restore after setup ends in onBuyFailure(ERROR_NO_NEED_TO_RESTORE).
		waitLine("buycallback(4, null)");
	}

	@Test
	public void loginReportsTokenAndStartsSettingCheckOrFails() throws Exception {
		// Login against an address with nothing listening must report code 5 with a null token.
		AimingLinkGlobal.initialize(null, null, "http://127.0.0.1:1", null); // nothing listens there
		ap.apLogin();
		waitLine("logincallback(5, \"0\", null)");
		// Drops the adapter built for the dead address, so login's apInit can point back at
		// URL_BASE.
		setStatic(ApiClient.class, "adapter", null);
		String token = login();
		assertTrue(EngineLog.calls.contains(loginLine(token)));
		// The server knows the token, and with the setting on, buying is allowed.
		assertTrue(server().userIdForToken(token) != null && ap.mCanPurchase);
	}

	@Test
	public void loginExReportsWhenConnectDialogCloses() {
		ap.apInit(0, 0, "");
		ap.apLoginEx();
		waitFor(() -> ConnectUiFragment.instance != null && ConnectUiFragment.instance.getDialog() != null);
		// While the connect dialog is up, no login line has been sent.
		assertFalse(EngineLog.calls.toString().contains("logincallback"));
		AimingLinkAuth.closeConnectUi();
		// Closing the dialog reports the current token.
		waitLine(loginLine(ap.mAuthToken));
		waitFor(() -> ap.mCanPurchase);
	}

	@Test
	public void restoreAccountReportsRestoredTokenOrCancel() {
		String token = login();
		// Links a twitter identity to the user so the restore below can find it.
		call(cb -> AuthApiFactory.create(URL_BASE).postAuthConnections(
				new ConnectProviderRequestBody(token, "twitter", "tw", "sec", null, false), cb));
		AimingLinkAuth.initialize(activity);
		// Cleared because login already wrote the same line the restore should write.
		EngineLog.calls.clear();
		ap.apRestoreAccount();
		waitFor(() -> RestoreUiFragment.instance != null && RestoreUiFragment.instance.getDialog() != null);
		RestoreUiFragment.instance.getDialog().findViewById(R.id.linklib_fragment_dialog_restore_twitter_button).performClick();
		// Sends the twitter sign-in result with the same token and secret as the linked identity,
		// so the restore finds that user and reports its token.
		AimingLinkAuth.onActivityResult(activity, REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, "tw")
				.putExtra(EXTRA_TOKEN_SECRET, "sec").putExtra(EXTRA_USER_ID, 7L).putExtra(EXTRA_USER_NAME, "u"));
		waitLine(loginLine(token));
		// A second restore, closed without choosing, reports code 5.
		ap.apRestoreAccount();
		waitFor(() -> RestoreUiFragment.instance != null && RestoreUiFragment.instance.getDialog() != null);
		AimingLinkAuth.closeRestoreUi();
		waitLine("logincallback(5, \"0\", null)");
	}

	@Test
	public void deleteAccountDeletesTheLinkUser() {
		String token = login();
		ap.apDeleteAccount();
		// Waits for the global token to clear, then checks that the server dropped the user.
		waitFor(() -> AimingLinkGlobal.getInstance().getLinkAuthToken() == null);
		assertNull(server().userIdForToken(token));
	}

	@Test
	public void settingOffGives1() {
		// With the server's purchase setting off, the pay check gives 1.
		server().purchase().setEnabled(false);
		login();
		assertEquals(1, ap.apCheckPayEnvironment());
	}

	@Test
	public void childRefusedGives2AndNothingIsBought() {
		// A birth year ten years back makes the server treat the user as a child.
		postBirthYear(login(), Calendar.getInstance().get(Calendar.YEAR) - 10);
		ap.apBuy("S1", "leaf", "Leaf", 120, 1, "");
		nextDialog(null).getButton(BUTTON_NEGATIVE).performClick(); // no parent's consent
		// The next dialog is confirmed with its positive button.
		nextDialog(ShadowAlertDialog.getLatestAlertDialog()).getButton(BUTTON_POSITIVE).performClick();
		waitFor(() -> ap.mCheckPurchaseFinish);
		assertEquals(2, ap.apCheckPayEnvironment());
		// No buy screen was launched.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void bothPassedGives0AndBuysTheParkedOrder() throws Exception {
		String token = login();
		// An adult birth year and a listed product let the order reach the buy screen.
		postBirthYear(token, 1990);
		billing.addProduct("leaf", "120", "Leaf", "");
		ap.apBuy("S1", "leaf", "Leaf", 120, 1, "");
		waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		assertEquals(0, ap.apCheckPayEnvironment());
		// The buy screen's intent carries the sku and the payload that was sent with the buy
		// intent, which is the link order id.
		Intent screen = shadowOf(((RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender)
				.getPendingIntent()).getSavedIntent();
		assertEquals("leaf", screen.getStringExtra(BillingStandIn.EXTRA_SKU));
		String orderId = screen.getStringExtra(BillingStandIn.EXTRA_PAYLOAD);
		// Tells the server to accept a receipt for this order id.
		server().purchase().acceptReceipt(orderId, 200);
		// The order id was asked for with the game info as payload.
		JSONObject info = new JSONObject(((PurchaseOrdersResponse) call(cb -> PurchaseApiFactory.create(URL_BASE).postPurchaseOrders(
				new PurchaseOrdersRequestBody(token, "{}", "", orderId), cb))).getGameInfo());
		// The game info echoes the order passed to apBuy and the auth token.
		assertEquals("S1", info.getString("appOrder"));
		assertEquals(token, info.getString("authToken"));
		// Behind the signature check: a delivered purchase reaches the engine as 0.
		Field finished = PurchaseAgent.class.getDeclaredField("purchaseFinishedListener");
		finished.setAccessible(true);
		Object agent = ((Map<?, ?>) getStatic(AimingLinkPurchase.class, "sessionsByActivity")).get(activity);
		((OnIabPurchaseFinishedListener) finished.get(agent)).onIabPurchaseFinished(new IabResult(0, "ok"),
				new Purchase("inapp", billing.own("leaf", orderId), ""));
		// The engine then gets buy code 0.
		waitLine("buycallback(0, null)");
	}

	@Test
	public void trackCallbackSendsItsThreeTypesToPartytrack() {
		// Types 6, 8 and 10 each add one line in call order, with type 8 sending its amount as a
		// payment. Type 7 adds no line.
		ap.TrackCallback(6, 0);
		ap.TrackCallback(8, 500);
		ap.TrackCallback(10, 0);
		ap.TrackCallback(7, 1);
		assertEquals(Arrays.asList("event 35695", "payment Shenmo World Leaf 500.0 JPY 1", "event 35698"), Track.calls);
	}
}
