/*
 * Drives the public AimingLinkAuth entry points under Robolectric against the server that
 * TestSupport.server() provides. Each test starts from reset statics, a fresh activity and a
 * deleted token file. The helpers requestToken, login, connect, restore and isConnected all share
 * the volatile result field. Each one nulls it, starts an asynchronous call whose callback writes
 * a string into it, and passes any sign-in screen's answer to AimingLinkAuth.onActivityResult. It
 * then blocks in await until the callback has written, so a test must finish one helper before it
 * starts the next.
 */
package com.norlanex.link.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.Scopes;
import com.norlanex.link.AimingLink;
import com.norlanex.link.auth.agent.ConnectionRestorer;
import com.norlanex.link.auth.agent.ProviderConnector;
import com.norlanex.link.auth.provider.AuthListener;
import com.norlanex.link.auth.provider.AuthResult;
import com.norlanex.link.auth.provider.SocialProvider;
import com.norlanex.link.auth.ui.RestoreUiFragment;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.ApiClient;
import com.norlanex.link.common.EncryptedConfigStore;
import com.sun.net.httpserver.HttpServer;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AimingLinkAuthTest {
	private Activity activity;
	/**
	 * A suffix from System.nanoTime that makes provider account tokens differ between tests, so an
	 * account connected in one test is not taken for the same account in another.
	 */
	private String tag;
	/**
	 * Polled by await; volatile so that a write made on another thread is seen. Every helper nulls
	 * it first so that await never returns an earlier answer.
	 */
	private volatile String result;
	/**
	 * Kept from the last connect call so a test can retry the same connector with
	 * connectProvider(true).
	 */
	private ProviderConnector connector;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		// Clears ApiClient's adapter field so no adapter from an earlier test is reused.
		TestSupport.setStatic(ApiClient.class, "adapter", null);
		TestSupport.server();
		// Debug logging starts off, so a log listener hears only what its own test enables.
		AimingLink.setDebugLogEnable(false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		tag = Long.toString(System.nanoTime());
		// Initializes and deletes the token file without asking the server for a user.
		newUser(false);
	}

	/** The token file, in the app's private files. */
	private File storeFile() {
		// The file lives in a subdirectory named after the package. Tests check that it is absent
		// after failed requests and that its bytes never hold the literal key name.
		return new File(activity.getFilesDir(), activity.getPackageName() + "/link.dat");
	}

	/** Clears the token in memory and on disk, then asks for one (a new link user) when request. */
	private String newUser(boolean request) {
		AimingLinkAuth.initialize(activity);
		// Deleting after initialize means a following request finds nothing on disk and must go to
		// the server.
		storeFile().delete();
		return request ? requestToken() : null;
	}

	/** The token, or the error's name. */
	private String requestToken() {
		result = null;
		AimingLinkAuth.requestLinkAuthToken(activity, new AimingLinkAuth.LinkAuthTokenListener() {
			public void onSuccess(String token) { result = token; }
			public void onFailure(AimingLinkAuth.LinkAuthTokenError error, String message) { result = error.name(); }
		});
		return await();
	}

	private String await() {
		TestSupport.waitFor(() -> result != null);
		return result;
	}

	/**
	 * The Intent a successful Twitter sign-in screen returns, with user id 42 and name Bob. The
	 * secret is derived from token, so twitter("tw") flattens through signIn to
	 * tw|tw-secret|42|Bob.
	 */
	private static Intent twitter(String token) {
		return new Intent().putExtra(TwitterAuthClient.EXTRA_TOKEN, token)
				.putExtra(TwitterAuthClient.EXTRA_TOKEN_SECRET, token + "-secret")
				.putExtra(TwitterAuthClient.EXTRA_USER_ID, 42L).putExtra(TwitterAuthClient.EXTRA_USER_NAME, "Bob");
	}

	/**
	 * Flattens a sign-in into token|secret|userId|userName, or into "name status message" on
	 * failure, so one string comparison checks every field. A provider that has no secret prints
	 * null in that slot.
	 */
	private final AuthListener signIn = new AuthListener() {
		public void onSuccess(AuthResult r) { result = r.token + "|" + r.tokenSecret + "|" + r.userId + "|" + r.userName; }
		public void onFailure(String name, Status status, String message) { result = name + " " + status + " " + message; }
	};

	/** Signs in with provider through its screen's result, as the agents do. */
	private String login(SocialProvider provider, int requestCode, int resultCode, Intent data) {
		result = null;
		ProviderRegistry.getProvider(activity, provider).login(signIn);
		// Checks that the provider launched its screen with the expected request code before
		// answering it, so a wrong code fails here instead of hanging in await.
		assertEquals(requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		AimingLinkAuth.onActivityResult(activity, requestCode, resultCode, data);
		return await();
	}

	/** Connects the Twitter account token to the link user in memory. */
	private String connect(String token) throws Exception {
		result = null;
		connector = new ProviderConnector(activity, SocialProvider.TWITTER, new ProviderConnector.ConnectCallback() {
			public void onSuccess(AuthResult r) { result = "ok " + r.token; }
			public void onError(ProviderConnector c, ProviderConnector.ConnectError e) { result = e.name(); }
		});
		connector.login();
		AimingLinkAuth.onActivityResult(activity, TwitterAuthClient.REQUEST_CODE, Activity.RESULT_OK, twitter(token));
		return await();
	}

	/**
	 * On success the callback receives the link token of the user that the Twitter account belongs
	 * to.
	 */
	private String restore(int resultCode, Intent data) {
		result = null;
		new ConnectionRestorer(activity, SocialProvider.TWITTER, new ConnectionRestorer.RestoreCallback() {
			public void onSuccess(String token) { result = "ok " + token; }
			public void onError(ConnectionRestorer.RestoreError e, String message) { result = e.name(); }
		}).restoreConnection();
		AimingLinkAuth.onActivityResult(activity, TwitterAuthClient.REQUEST_CODE, resultCode, data);
		return await();
	}

	/**
	 * The server's answer, as "true" or "false", on whether the current link user has a provider
	 * connected.
	 */
	private String isConnected() {
		result = null;
		AimingLinkAuth.isConnectedProvider(activity, connected -> result = "" + connected);
		return await();
	}

	@Test
	public void tokenComesFromMemoryThenStoreThenServer() throws Exception {
		new EncryptedConfigStore(activity).setAuthToken("on-disk");
		AimingLinkGlobal.getInstance().setLinkAuthToken("in-memory");
		assertEquals("in-memory", requestToken());
		AimingLinkAuth.initialize(activity);
		assertEquals("on-disk", requestToken());
		assertEquals("on-disk", AimingLinkGlobal.getInstance().getLinkAuthToken());

		String token = newUser(true);
		assertNotNull(TestSupport.server().userIdForToken(token));
		assertEquals(token, new EncryptedConfigStore(activity).getAuthToken());
		assertEquals(token, AimingLinkGlobal.getInstance().getLinkAuthToken());
	}

	@Test
	public void manifestValueLeftUnsetFallsBackToItsDefault() throws Exception {
		// Removing the meta-data entry and re-reading makes initialize fall back to its built-in
		// default display name.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.remove("com.norlanex.link.purchase.ItemDisplayName");
		TestSupport.resetStatics(); // forgets the values read at setUp
		AimingLinkAuth.initialize(activity);
		assertEquals("[課金アイテム]", AimingLinkGlobal.getInstance().getItemDisplayName());
	}

	@Test
	public void tokenErrorsAreMappedAndNothingIsKept() throws Exception {
		// Held in an array so the handler lambda sees each change. A 200 answer sends a token of a
		// single space, a 409 sends no body, and any other code sends an error_content body.
		final int[] status = { 200 };
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fake.createContext("/", ex -> {
			byte[] body = (status[0] == 200 ? "{\"token\":\" \"}" : status[0] == 409 ? "" : "{\"error_content\":\"x\"}").getBytes();
			// -1 tells HttpServer that no body follows, which is what the empty 409 answer needs.
			ex.sendResponseHeaders(status[0], body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		fake.start();
		// Port 0 let the system pick a free port, which is read back here to build the base URL.
		AimingLinkGlobal.initialize("t", null, "http://127.0.0.1:" + fake.getAddress().getPort(), "x");
		// A 200 with a blank token maps to INVALID_RESPONSE, 503 to API and 500 to UNKNOWN.
		assertEquals("INVALID_RESPONSE", requestToken());
		status[0] = 503;
		assertEquals("API", requestToken());
		status[0] = 500;
		assertEquals("UNKNOWN", requestToken());
		// A 409 without a body still lets the connect be retried.
		status[0] = 409;
		// connect needs a link token in memory; any value will do, because the fake server ignores
		// it.
		AimingLinkGlobal.getInstance().setLinkAuthToken("t");
		assertEquals("DUPLICATED_RETRY_OK", connect("t" + tag));
		AimingLinkGlobal.getInstance().setLinkAuthToken(null);
		fake.stop(0);
		// With the server stopped, the request cannot connect and maps to NETWORK. After all these
		// failures, neither memory nor the token file holds a token.
		assertEquals("NETWORK", requestToken());
		assertNull(AimingLinkGlobal.getInstance().getLinkAuthToken());
		assertFalse(storeFile().exists());
	}

	@Test
	public void storeReadsBackWhatItWroteAndSetGetUseIt() throws Exception {
		// Each pass adds one character, char 'a' + length % 26, giving "b", then "bc", and so on;
		// length 26 wraps to 'a'. Every length from 1 to 33 is written and read back.
		String token = "";
		for (int length = 1; length <= 33; length++) {
			token += (char) ('a' + length % 26);
			AimingLinkAuth.setLinkAuthToken(activity, token);
			// The raw bytes on disk must not contain the key name as plain text.
			assertFalse(new String(Files.readAllBytes(storeFile().toPath())).contains("linkAuthToken"));
			// Re-initializing reloads from disk, so both checks below see what was read back
			// rather than what was set.
			AimingLinkAuth.initialize(activity);
			assertEquals(token, AimingLinkAuth.getLinkAuthToken(activity));
			assertEquals(token, AimingLinkGlobal.getInstance().getLinkAuthToken());
		}
		// getLinkAuthToken prefers the in-memory value over the file.
		AimingLinkGlobal.getInstance().setLinkAuthToken("in-memory");
		assertEquals("in-memory", AimingLinkAuth.getLinkAuthToken(activity));
	}

	@Test
	public void deleteAccountCountsUnknownUserAsSuccess() throws Exception {
		String token = newUser(true);
		AimingLinkAuth.DeleteAccountListener listener = new AimingLinkAuth.DeleteAccountListener() {
			public void onSuccess() { result = "ok"; }
			public void onFailure(AimingLinkAuth.DeleteAccountError error, String message) { result = error.name(); }
		};
		// Both rounds, a real delete and then one against a user the server no longer has, must
		// end in onSuccess and leave memory and store empty.
		for (int i = 0; i < 2; i++) {
			result = null;
			AimingLinkAuth.deleteAccount(activity, listener);
			assertEquals("ok", await());
			assertNull(TestSupport.server().userIdForToken(token));
			assertNull(AimingLinkGlobal.getInstance().getLinkAuthToken());
			// An emptied store reads back as the empty string, not null.
			assertEquals("", new EncryptedConfigStore(activity).getAuthToken());
			// Gone on the server now: the second round gets 404.
			AimingLinkAuth.setLinkAuthToken(activity, token);
		}
		// With no token anywhere, deleteAccount throws IllegalStateException instead of calling
		// the listener.
		newUser(false);
		try {
			AimingLinkAuth.deleteAccount(activity, listener);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void isConnectedProviderFollowsTheServer() throws Exception {
		newUser(true);
		// Connecting a Twitter account turns the server's answer for the same link user from false
		// to true.
		assertEquals("false", isConnected());
		assertEquals("ok tw" + tag, connect("tw" + tag));
		assertEquals("true", isConnected());
	}

	@Test
	public void connectorAndRestorerMapServerAnswers() throws Exception {
		// Account a goes to the first user. The second user, b, gets DUPLICATED_CAN_NOT_RETRY for
		// a and then connects its own account. It gets DUPLICATED_RETRY_OK for a second Twitter
		// account, c, which connectProvider(true) on the same connector then gets through.
		newUser(true);
		assertEquals("ok a" + tag, connect("a" + tag));
		String b = newUser(true);
		assertEquals("DUPLICATED_CAN_NOT_RETRY", connect("a" + tag));
		assertEquals("ok b" + tag, connect("b" + tag));
		assertEquals("DUPLICATED_RETRY_OK", connect("c" + tag));
		result = null;
		connector.connectProvider(true);
		assertEquals("ok c" + tag, await());

		// With no local token, b's own account no longer leads to a user after c replaced it. A
		// cancel stores nothing, and restoring through c writes user b's token to both store and
		// memory.
		newUser(false);
		assertEquals("LINK_USER_NOT_FOUND", restore(Activity.RESULT_OK, twitter("b" + tag)));
		assertEquals("LOGIN_CANCELED", restore(Activity.RESULT_CANCELED, null));
		assertEquals("", new EncryptedConfigStore(activity).getAuthToken());
		assertEquals("ok " + b, restore(Activity.RESULT_OK, twitter("c" + tag)));
		assertEquals(b, new EncryptedConfigStore(activity).getAuthToken());
		assertEquals(b, AimingLinkGlobal.getInstance().getLinkAuthToken());
	}

	@Test
	public void systemInfoHasItsKeys() {
		Map<String, String> info = AimingLinkAuth.systemInfo(activity);
		// Keys must come in exactly this order, so the returned map keeps insertion order.
		assertEquals(Arrays.asList("android release", "device model", "linklib version", "facebook sdk version",
				"twitter sdk version", "google sdk version"), new ArrayList<>(info.keySet()));
		assertEquals("1.0.0", info.get("linklib version"));
		assertEquals("8487000", info.get("google sdk version"));
	}

	@Test
	public void logListenerHearsInfoOnlyWithDebugOn() {
		List<String> heard = new ArrayList<>();
		AimingLink.LogListener listener = (t, message) -> heard.add(t + ": " + message);
		AimingLink.registerLogListener(listener);
		AimingLink.setDebugLogEnable(true);
		// With debug on, closeUi logs its own name and then those of the connect and restore
		// closes.
		AimingLinkAuth.closeUi();
		assertEquals(Arrays.asList("LinkLib: closeUi", "LinkLib: closeConnectUi", "LinkLib: closeRestoreUi"), heard);
		heard.clear();
		// With debug off, the info logs from closeUi and onResume go unheard. The "already exists"
		// message, raised by planting an instance in RestoreUiFragment.instance, still reaches the
		// listener.
		AimingLink.setDebugLogEnable(false);
		AimingLinkAuth.closeUi();
		AimingLinkAuth.onResume(activity);
		RestoreUiFragment.instance = new RestoreUiFragment();
		AimingLinkAuth.restoreLinkAuthToken(activity, null);
		assertEquals(Arrays.asList("LinkLib: Restore UI already exists."), heard);
		AimingLink.unregisterLogListener(listener);
		// After unregistering, the same call adds nothing to heard.
		AimingLinkAuth.restoreLinkAuthToken(activity, null);
		assertEquals(1, heard.size());
	}

	@Test
	public void resumeChecksPlayServicesAndPauseResumeReachAppEvents() {
		List<String> heard = new ArrayList<>();
		AimingLink.LogListener listener = (t, message) -> heard.add(message);
		AimingLink.registerLogListener(listener);
		AimingLink.setDebugLogEnable(true);
		// No Play services package is installed yet, so the check fails and a dialog is shown.
		AimingLinkAuth.onResume(activity);
		assertTrue(heard.contains("Check play service failed!"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Installing a package under the Play services name makes the next check pass.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(gms);
		AimingLinkAuth.onResume(activity);
		assertTrue(heard.contains("Check play service successfully!"));
		AimingLinkAuth.onPause(activity);
		AimingLink.unregisterLogListener(listener);
		AimingLink.setDebugLogEnable(false);
		List<String> events = new ArrayList<>();
		// App events are read back under the AppEventsLogger tag: one activateApp for each
		// onResume and one deactivateApp for onPause.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) {
			events.add(item.msg);
		}
		assertEquals(Arrays.asList("activateApp com.norlanex.losrega", "activateApp com.norlanex.losrega",
				"deactivateApp com.norlanex.losrega"), events);
	}

	@Test
	public void facebookLogin() {
		int rc = LoginManager.REQUEST_CODE;
		Intent ok = new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token")
				.putExtra(LoginManager.EXTRA_USER_ID, "fb-1").putExtra(LoginManager.EXTRA_USER_NAME, "Ann");
		// Facebook supplies no secret, so that slot prints null.
		assertEquals("fb-token|null|fb-1|Ann", login(SocialProvider.FACEBOOK, rc, Activity.RESULT_OK, ok));
		assertEquals("facebook CANCELED Facebook login canceled",
				login(SocialProvider.FACEBOOK, rc, Activity.RESULT_CANCELED, null));
		assertEquals("facebook CAN_NOT_GET_ACCESS_TOKEN denied", login(SocialProvider.FACEBOOK, rc,
				Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied")));
		// Without an active network, even a cancel is reported as NETWORK_ERROR.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("facebook NETWORK_ERROR Network error!",
				login(SocialProvider.FACEBOOK, rc, Activity.RESULT_CANCELED, null));
		// Signed in, but the profile request fails.
		assertEquals("facebook NETWORK_ERROR Network error!", login(SocialProvider.FACEBOOK, rc, Activity.RESULT_OK, ok));
	}

	@Test
	public void twitterLogin() {
		int rc = TwitterAuthClient.REQUEST_CODE;
		assertEquals("tw|tw-secret|42|Bob", login(SocialProvider.TWITTER, rc, Activity.RESULT_OK, twitter("tw")));
		assertEquals("twitter CANCELED Authorize failed, request was canceled.",
				login(SocialProvider.TWITTER, rc, Activity.RESULT_CANCELED, null));
		assertEquals("twitter CAN_NOT_GET_ACCESS_TOKEN denied", login(SocialProvider.TWITTER, rc,
				Activity.RESULT_OK, new Intent().putExtra(TwitterAuthClient.EXTRA_ERROR, "denied")));
	}

	@Test
	public void googleLogin() {
		// A Google account in the shadow AccountManager carries id and name as user data and a
		// token for the plus scope. The account picker, request code 9002, is answered with the
		// account's name.
		AccountManager accounts = AccountManager.get(activity);
		Account account = new Account("cat@example.com", "com.google");
		shadowOf(accounts).addAccount(account);
		accounts.setUserData(account, "id", "g-1");
		accounts.setUserData(account, "name", "Cat");
		accounts.setAuthToken(account, "oauth2:" + Scopes.PLUS_ME, "g-token");
		Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
		assertEquals("g-token|null|g-1|Cat", login(SocialProvider.GOOGLE, 9002, Activity.RESULT_OK, picked));
		assertEquals("google CANCELED Account not be selected!",
				login(SocialProvider.GOOGLE, 9002, Activity.RESULT_CANCELED, null));
		// The token was cleared once read, so this sign-in gets none.
		assertEquals("google CAN_NOT_GET_ACCESS_TOKEN Cannot get access token",
				login(SocialProvider.GOOGLE, 9002, Activity.RESULT_OK, picked));

		// A scope still waiting for the user's consent shows the consent screen; its answer decides.
		accounts.setUserData(account, "consent", "oauth2:" + Scopes.PLUS_ME);
		// A fresh token for the consent rounds, since the first was cleared.
		accounts.setAuthToken(account, "oauth2:" + Scopes.PLUS_ME, "g-token2");
		// Each round answers the picker, then waits for the consent screen (9001), which starts
		// asynchronously. Clearing consent before an OK answer lets the token be read; a cancel
		// yields an error naming the request code and resultCode 0.
		for (boolean agree : new boolean[] { false, true }) {
			result = null;
			ProviderRegistry.getProvider(activity, SocialProvider.GOOGLE).login(signIn);
			// Discards the picker launch so the next started activity is the consent screen.
			shadowOf(activity).getNextStartedActivityForResult();
			AimingLinkAuth.onActivityResult(activity, 9002, Activity.RESULT_OK, picked);
			TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
			assertEquals(9001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
			if (agree) {
				accounts.setUserData(account, "consent", null);
			}
			AimingLinkAuth.onActivityResult(activity, 9001, agree ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
			assertEquals(agree ? "g-token2|null|g-1|Cat" : "google CAN_NOT_GET_ACCESS_TOKEN requestCode9001 has failed with resultCode=0", await());
		}
	}
}
