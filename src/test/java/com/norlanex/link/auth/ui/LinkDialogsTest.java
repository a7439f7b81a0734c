/*
 * Exercises the connect and restore dialogs through their public AimingLinkAuth calls, reading
 * their views from ConnectUiFragment.instance and RestoreUiFragment.instance. A test opens a
 * dialog and presses a provider button. It answers the sign-in through onActivityResult as a host
 * activity would, then reads the alert the dialog raised through ShadowAlertDialog. Each test
 * starts with a link user from the server that TestSupport provides. The fragment instance fields
 * turning null mark a dialog's end, which tests wait for before opening the next one.
 */
package com.norlanex.link.auth.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.AimingLinkAuth.RestoreResult;
import com.norlanex.link.common.AimingLinkGlobal;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LinkDialogsTest {
	/**
	 * Request codes that press passes to onActivityResult for each provider's answer.
	 */
	private static final int TW = TwitterAuthClient.REQUEST_CODE, FB = LoginManager.REQUEST_CODE;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		TestSupport.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AimingLinkAuth.initialize(activity);
	}

	/**
	 * The fixed 960x640 landscape configuration gives assertTextsFit known dimensions to measure
	 * against.
	 */
	@Test
	@Config(qualifiers = "w960dp-h640dp-land-mdpi")
	public void connectShowsProviderConnectedAndEndsOnClose() {
		newLinkUser();
		// Counts onEnd calls; held in an array so the lambda can change it.
		int[] ends = {0};
		Dialog d = openConnect(() -> ends[0]++);
		assertTextsFit(d);
		assertEquals(str(R.string.linklib_not_connected), text(d, R.id.linklib_fragment_dialog_connect_twitter_info));
		d.findViewById(R.id.linklib_fragment_dialog_connect_twitter_button).performClick();
		View progress = d.findViewById(R.id.linklib_fragment_dialog_connect_twitter_progress);
		// Progress is shown while the sign-in is pending and hidden once its result has been
		// handled.
		assertEquals(View.VISIBLE, progress.getVisibility());
		// A random account, so this one has never been connected.
		AimingLinkAuth.onActivityResult(activity, TW, Activity.RESULT_OK, twitter(UUID.randomUUID().toString()));
		assertEquals(str(R.string.linklib_connect_success_message), alertMessage());
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertEquals(str(R.string.linklib_connected), text(d, R.id.linklib_fragment_dialog_connect_twitter_info));
		d.findViewById(R.id.linklib_fragment_dialog_connect_close_button).performClick();
		// The listener fires only once the fragment has gone.
		TestSupport.waitFor(() -> ConnectUiFragment.instance == null);
		assertEquals(1, ends[0]);
		// The server's state, read again on opening.
		d = openConnect(() -> {});
		assertEquals(str(R.string.linklib_connected), text(d, R.id.linklib_fragment_dialog_connect_twitter_info));
		assertEquals(str(R.string.linklib_not_connected), text(d, R.id.linklib_fragment_dialog_connect_facebook_info));
	}

	@Test
	@Config(qualifiers = "w960dp-h640dp-land-mdpi")
	public void restoreStoresTheLinkUserConnectedBefore() throws Exception {
		String token = newLinkUser();
		String account = UUID.randomUUID().toString();
		// Connects a Facebook account, then drops the local token with an empty string. Restoring
		// through the same account must report SUCCESS with the first user's token.
		press(openConnect(() -> {}), R.id.linklib_fragment_dialog_connect_facebook_button, FB, facebook(account));
		assertEquals(str(R.string.linklib_connect_success_message), alertMessage());
		AimingLinkAuth.closeConnectUi();
		AimingLinkAuth.setLinkAuthToken(activity, "");
		List<Object> result = new ArrayList<>();
		Dialog r = openRestore((res, t) -> result.addAll(Arrays.asList(res, t)));
		assertTextsFit(r);
		press(r, R.id.linklib_fragment_dialog_restore_facebook_button, FB, facebook(account));
		// Waits for both the result and the dialog's removal.
		TestSupport.waitFor(() -> !result.isEmpty() && RestoreUiFragment.instance == null);
		assertEquals(Arrays.asList(RestoreResult.SUCCESS, token), result);
		AimingLinkGlobal.getInstance().setLinkAuthToken(null);
		// With memory nulled, getLinkAuthToken still returns the token, so the restore also wrote
		// it to disk.
		assertEquals(token, AimingLinkAuth.getLinkAuthToken(activity));
	}

	@Test
	public void closeAndCancelEndEachDialogOnce() {
		newLinkUser();
		List<Object> results = new ArrayList<>();
		AimingLinkAuth.RestoreUiListener listener = (r, t) -> results.addAll(Arrays.asList(r, t));
		openRestore(listener).cancel();
		TestSupport.waitFor(() -> RestoreUiFragment.instance == null);
		openRestore(listener).findViewById(R.id.linklib_fragment_dialog_restore_close_button).performClick();
		TestSupport.waitFor(() -> RestoreUiFragment.instance == null);
		openRestore(listener);
		AimingLinkAuth.closeRestoreUi();
		TestSupport.waitFor(() -> RestoreUiFragment.instance == null);
		int[] ends = {0};
		openConnect(() -> ends[0]++);
		AimingLinkAuth.closeConnectUi();
		TestSupport.waitFor(() -> ConnectUiFragment.instance == null);
		// Two closes in one frame.
		openConnect(() -> ends[0]++);
		AimingLinkAuth.closeUi();
		AimingLinkAuth.closeUi();
		// Idling the main looper runs the queued closes.
		shadowOf(Looper.getMainLooper()).idle();
		// Closed before the dialogs were made.
		AimingLinkAuth.connectLinkAuthToken(activity, () -> ends[0]++);
		AimingLinkAuth.restoreLinkAuthToken(activity, listener);
		AimingLinkAuth.closeUi();
		TestSupport.waitFor(() -> ConnectUiFragment.instance == null && RestoreUiFragment.instance == null);
		assertEquals(3, ends[0]);
		RestoreResult c = RestoreResult.CANCELED;
		assertEquals(Arrays.asList(c, null, c, null, c, null, c, null), results);
	}

	@Test
	public void secondAccountOfAProviderConnectsAfterConfirm() {
		newLinkUser();
		Dialog d = openConnect(() -> {});
		press(d, R.id.linklib_fragment_dialog_connect_twitter_button, TW, twitter(UUID.randomUUID().toString()));
		// Waits for the first success alert before pressing again.
		alertMessage();
		press(d, R.id.linklib_fragment_dialog_connect_twitter_button, TW, twitter(UUID.randomUUID().toString()));
		assertEquals(str(R.string.linklib_connect_confirm_force_message), alertMessage());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.linklib_connect_confirm_force_title), title());
		// Reset so alertMessage waits for the alert raised after confirming, not the confirm
		// dialog itself.
		ShadowAlertDialog.reset();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(str(R.string.linklib_connect_success_message), alertMessage());
	}

	@Test
	public void errorsShowTheirMessage() throws Exception {
		newLinkUser();
		String account = UUID.randomUUID().toString();
		Dialog d = openConnect(() -> {});
		press(d, R.id.linklib_fragment_dialog_connect_facebook_button, FB, facebook(account));
		alertMessage();
		AimingLinkAuth.closeConnectUi();
		TestSupport.waitFor(() -> ConnectUiFragment.instance == null);
		// The account is held by the first link user.
		AimingLinkAuth.setLinkAuthToken(activity, "");
		newLinkUser();
		d = openConnect(() -> {});
		press(d, R.id.linklib_fragment_dialog_connect_facebook_button, FB, facebook(account));
		assertEquals(str(R.string.linklib_connect_error_duplicated), alertMessage());
		press(d, R.id.linklib_fragment_dialog_connect_twitter_button, TW, null);
		assertEquals(str(R.string.linklib_connect_error_cancel), alertMessage());
		assertEquals(str(R.string.linklib_connect_canceled_title), title());
		AimingLinkAuth.closeConnectUi();
		TestSupport.waitFor(() -> ConnectUiFragment.instance == null);
		// Restore errors leave the dialog open.
		Dialog r = openRestore((res, t) -> fail("ended with " + res));
		press(r, R.id.linklib_fragment_dialog_restore_twitter_button, TW, null);
		assertEquals(str(R.string.linklib_restore_error_cancel), alertMessage());
		assertEquals(str(R.string.linklib_restore_canceled_title), title());
		press(r, R.id.linklib_fragment_dialog_restore_facebook_button, FB, facebook(UUID.randomUUID().toString()));
		assertEquals(str(R.string.linklib_restore_error_link_user_not_found), alertMessage());
		assertTrue(r.isShowing());
		// A token unknown to the server makes the status query fail, which the provider rows show.
		AimingLinkAuth.setLinkAuthToken(activity, "unknown");
		d = openConnect(() -> {});
		assertEquals(str(R.string.linklib_get_status_failed), text(d, R.id.linklib_fragment_dialog_connect_google_info));
	}

	/**
	 * Returns the current link token and goes to the server for a new user only when none is held.
	 * That is why errorsShowTheirMessage empties the token first to get a second user.
	 */
	private String newLinkUser() {
		String[] token = {null};
		AimingLinkAuth.requestLinkAuthToken(activity, new AimingLinkAuth.LinkAuthTokenListener() {
			public void onFailure(AimingLinkAuth.LinkAuthTokenError error, String message) {
				fail(message);
			}

			public void onSuccess(String linkAuthToken) {
				token[0] = linkAuthToken;
			}
		});
		TestSupport.waitFor(() -> token[0] != null);
		return token[0];
	}

	/** Opens the connect dialog and waits for the providers' state. */
	private Dialog openConnect(AimingLinkAuth.ConnectUiListener listener) {
		AimingLinkAuth.connectLinkAuthToken(activity, listener);
		// Waits until the dialog exists and the Google row has text, which is set once the
		// providers' states have arrived.
		TestSupport.waitFor(() -> ConnectUiFragment.instance.getDialog() != null
				&& text(ConnectUiFragment.instance.getDialog(), R.id.linklib_fragment_dialog_connect_google_info).length() > 0);
		return ConnectUiFragment.instance.getDialog();
	}

	private Dialog openRestore(AimingLinkAuth.RestoreUiListener listener) {
		AimingLinkAuth.restoreLinkAuthToken(activity, listener);
		TestSupport.waitFor(() -> RestoreUiFragment.instance.getDialog() != null);
		return RestoreUiFragment.instance.getDialog();
	}

	/** Presses a provider's button and answers its sign-in as the host activity forwards it (null: canceled). */
	private void press(Dialog d, int button, int requestCode, Intent signIn) {
		// Reset first so alertMessage sees only alerts that this press raised.
		ShadowAlertDialog.reset();
		// A disabled button would swallow the click and leave the test waiting on a sign-in that
		// never started.
		assertTrue(d.findViewById(button).isEnabled());
		d.findViewById(button).performClick();
		AimingLinkAuth.onActivityResult(activity, requestCode, signIn == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, signIn);
	}

	/** The dialog, laid out, holds each of its own texts (title, message, alarm) on its width. */
	private void assertTextsFit(Dialog d) {
		// Idles the looper so the dialog is laid out and measured widths are set.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the direct children of the layout root, the content frame's first child, are
		// checked.
		ViewGroup root = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof TextView && !(root.getChildAt(i) instanceof Button)) {
				TextView text = (TextView) root.getChildAt(i);
				// The width the text needs on one line with the view's own paint; the measured
				// width must be at least that.
				float width = text.getPaint().measureText(text.getText().toString());
				assertTrue(text.getText() + " cut to " + text.getMeasuredWidth(), text.getMeasuredWidth() >= width);
			}
		}
	}

	private String alertMessage() {
		// Waits because the alert may only be raised after an asynchronous server answer.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private Intent twitter(String account) {
		// The token is prefixed and the account string is also used as the user name, so distinct
		// accounts give distinct tokens.
		return new Intent().putExtra(TwitterAuthClient.EXTRA_TOKEN, "tw-" + account)
				.putExtra(TwitterAuthClient.EXTRA_TOKEN_SECRET, "secret").putExtra(TwitterAuthClient.EXTRA_USER_ID, 7L)
				.putExtra(TwitterAuthClient.EXTRA_USER_NAME, account);
	}

	private Intent facebook(String account) {
		return new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-" + account)
				.putExtra(LoginManager.EXTRA_USER_ID, account).putExtra(LoginManager.EXTRA_USER_NAME, account);
	}

	private String text(Dialog d, int id) {
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	private String str(int id) {
		return activity.getString(id);
	}
}
