/*
 * Static entry point for the link auth token and social-account connection flow: it reads, saves
 * and fetches the token, opens the connect and restore dialogs, and relays host activity lifecycle
 * events. The token is kept both in an in-memory global and in an encrypted on-disk store.
 * getLinkAuthToken checks memory first and falls back to disk. initialize fills the global with
 * the access token, base URL and item display name, and isConnectedProvider later reads that base
 * URL back. The connect dialog opens only once a token exists, so requestLinkAuthToken or
 * setLinkAuthToken has to run first; onResume, onPause and onActivityResult pass events on to
 * Facebook app events and the provider registry.
 */
package com.norlanex.link.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlanex.link.AimingLink;
import com.norlanex.link.auth.agent.AccountDeleter;
import com.norlanex.link.auth.agent.LinkAuthTokenFetcher;
import com.norlanex.link.auth.api.AuthApiFactory;
import com.norlanex.link.auth.model.ConnectedProviderList;
import com.norlanex.link.auth.provider.GoogleAuthProvider;
import com.norlanex.link.auth.provider.SocialProvider;
import com.norlanex.link.auth.ui.ConnectUiFragment;
import com.norlanex.link.auth.ui.RestoreUiFragment;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.AimingLinkResource;
import com.norlanex.link.common.EncryptedConfigStore;
import com.norlanex.link.common.StyledTextHelper;
import com.facebook.FacebookSdk;
import com.twitter.sdk.android.Twitter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AimingLinkAuth {

	// Interface for LinkAuthTokenListener.
	public interface LinkAuthTokenListener {

		void onFailure(LinkAuthTokenError error, String errorMessage);

		void onSuccess(String linkAuthToken);
	}

	// Enum for error during GetLinkAuthToken API.
	public static enum LinkAuthTokenError {

		NOERROR, NETWORK, API, DISK, UNKNOWN, INVALID_RESPONSE;

		/**
		 * Maps each error kind to a fixed English label; the default branch covers no current
		 * constant, since each has its own case.
		 */
		public String toEnglishMessage() {
			String errorString;

			switch (this) {
			case NETWORK:
				errorString = "Network error";
				break;
			case API:
				errorString = "Api error";
				break;
			case DISK:
				errorString = "Disk error";
				break;
			case UNKNOWN:
				errorString = "Unknown error";
				break;
			case NOERROR:
				errorString = "";
				break;

			case INVALID_RESPONSE:
				errorString = "Invalid response";
				break;
			default:
				errorString = "Really unknown error";
			}
			return errorString;
		}

	}

	// Interface for ConnectUi.
	public interface ConnectUiListener {

		void onEndUi();
	}

	// Interface for RestoreUi.
	public interface RestoreUiListener {

		void onEndUi(RestoreResult result, String linkAuthToken);
	}

	// Enum for error during RestoreUi.
	public static enum RestoreResult {

		SUCCESS, ERROR_DISK, CANCELED

	}

	// Interface for AccountDeleter.
	public interface DeleteAccountListener {

		void onSuccess();

		void onFailure(DeleteAccountError error, String errorMessage);
	}

	// Enum for error during DeleteAccount API.
	public static enum DeleteAccountError {

		NETWORK, DISK, UNKNOWN;

		public String toEnglishMessage() {
			String errorString;

			switch (this) {
			case NETWORK:
				errorString = "Network error";
				break;
			case DISK:
				errorString = "Disk error";
				break;
			case UNKNOWN:
				errorString = "Unknown error";
				break;
			default:
				errorString = "Really unknown error";
			}
			return errorString;
		}

	}

	// Interface for checking if user is connekted to SNS.
	public interface CheckConnectionsListener {

		void onGetConnectedProvider(boolean isConnectedProvider);

	}

	/**
	 * Does nothing unless a connect dialog is tracked in the fragment's static instance field.
	 */
	public static void closeConnectUi() {
		AimingLinkLogger.logMethodName();

		if (ConnectUiFragment.instance != null) {
			ConnectUiFragment.instance.dismiss();
		}
	}

	public static void closeRestoreUi() {
		AimingLinkLogger.logMethodName();

		if (RestoreUiFragment.instance != null) {
			RestoreUiFragment.instance.dismiss();
		}
	}

	/**
	 * Closes both dialogs; each close does nothing when its dialog is not tracked.
	 */
	public static void closeUi() {
		AimingLinkLogger.logMethodName();

		closeConnectUi();
		closeRestoreUi();
	}

	// Method for displaying Connect UI.
	public static void connectLinkAuthToken(Activity activity,
			AimingLinkAuth.ConnectUiListener listener)
			throws IllegalStateException {
		AimingLinkLogger.logMethodName();

		// The static instance works as a single-dialog guard: a second call while one is tracked
		// only logs a warning, and the new listener is never registered.
		if (ConnectUiFragment.instance != null) {
			AimingLinkLogger.warn("LinkLib",
					"Connect UI already exists.");
			return;
		}

		// TextUtils.isEmpty treats both null and a zero-length token as missing; the throw happens
		// before any fragment is created, so the guard field stays null.
		if (TextUtils.isEmpty(getLinkAuthToken(activity))) {
			throw new IllegalStateException(
					"Required LinkAuthToken. You must call requestLinkAuthToken at first.");
		}

		// The field is assigned before show, so a repeat call made before the dialog appears still
		// hits the guard above.
		ConnectUiFragment.instance = new ConnectUiFragment();

		ConnectUiFragment.instance.setListener(listener);
		// No target fragment is given; only the request code RC_CONNECT_UI is attached.
		ConnectUiFragment.instance.setTargetFragment(null,
				AimingLink.RC_CONNECT_UI);

		ConnectUiFragment.instance.show(activity.getFragmentManager(), "dialog");
	}

	// Method for working DeleteAccount API.
	public static void deleteAccount(Activity activity,
			DeleteAccountListener listener) throws IllegalStateException {
		AimingLinkLogger.logMethodName();

		AccountDeleter.deleteAccount(activity, listener);
	}

	// Method for getting LinkAuthToken.
	public static String getLinkAuthToken(Activity activity) {
		AimingLinkLogger.logMethodName();

		String authToken = AimingLinkGlobal.getInstance().getLinkAuthToken();

		// A blank in-memory value triggers a read from the encrypted store, and a non-blank value
		// found on disk is cached in memory so later calls skip the disk.
		if (StyledTextHelper.isBlank(authToken)) {
			EncryptedConfigStore store = new EncryptedConfigStore(activity);
			authToken = store.getAuthToken();

			if (!StyledTextHelper.isBlank(authToken)) {
				AimingLinkGlobal.getInstance().setLinkAuthToken(authToken);
			}
		}
		// This can still be blank when neither memory nor disk holds a token; connectLinkAuthToken
		// treats that case as a missing token.
		return authToken;
	}

	// Method for setting AccessToken, BaseUrl and item display name
	public static void initialize(Context context) {
		// Copies settings from app resources into the global singleton; the second argument is
		// passed as null.
		AimingLinkGlobal.initialize(
				AimingLinkResource.getLinkAccessToken(context), null,
				AimingLinkResource.getLinkUrlBase(context),
				AimingLinkResource.getItemDisplayName(context));
	}

	public static void isConnectedProvider(Activity activity,
			CheckConnectionsListener listener) {
		AimingLinkLogger.logMethodName();

		// Builds the API client from the base URL held in the global and sends the current token,
		// which is resolved through getLinkAuthToken.
		AuthApiFactory.create(AimingLinkGlobal.getInstance().getLinkBaseUrl())
				.getConnectedProvider(getLinkAuthToken(activity), new Callback<ConnectedProviderList>() {

			@Override
			public void success(ConnectedProviderList providers, Response r) {
				List<String> names = providers.getProviders();

				String facebookName = SocialProvider.FACEBOOK.getName();
				String twitterName = SocialProvider.TWITTER.getName();
				String googleName = SocialProvider.GOOGLE.getName();

				// Only the three known provider names count; any other names in the list are
				// ignored. For example, a list holding just Twitter's name gives true, and an
				// empty list gives false.
				if (names.contains(facebookName)
						|| names.contains(googleName)
						|| names.contains(twitterName)) {
					listener.onGetConnectedProvider(true);
				} else {
					listener.onGetConnectedProvider(false);
				}

			}

			@Override
			public void failure(RetrofitError retrofitError) {
				// A network or API failure reports false, which is the same answer as having no
				// connected provider.
				listener.onGetConnectedProvider(false);
			}
		});
	}

	public static void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		AimingLinkLogger.logMethodName();

		// The result reaches every provider that ProviderRegistry has already created.
		AppEventsHelper.onActivityResult(activity, requestCode, resultCode,
				data);
	}

	public static void onPause(Activity activity) {
		AimingLinkLogger.logMethodName();

		AppEventsHelper.deactivateApp(activity);
	}

	public static void onResume(Activity activity) {
		AimingLinkLogger.logMethodName();

		// Marks the app active for Facebook app events; onPause makes the matching deactivate
		// call.
		AppEventsHelper.activateApp(activity);

		// The Play services check affects only which log line is written; nothing else uses its
		// result.
		if (GoogleAuthProvider.isPlayServicesAvailable(activity)) {
			AimingLinkLogger.info("CheckPlayService",
					"Check play service successfully!");
		} else {
			AimingLinkLogger.info("CheckPlayService",
					"Check play service failed!");
		}
	}

	public static void requestLinkAuthToken(Activity activity,
			LinkAuthTokenListener listener) {
		AimingLinkLogger.logMethodName();

		LinkAuthTokenFetcher.requestLinkAuthToken(activity, listener);
	}

	public static void restoreLinkAuthToken(Activity activity,
			AimingLinkAuth.RestoreUiListener listener) {
		AimingLinkLogger.logMethodName();

		// Uses the same single-dialog guard as the connect dialog, but no stored token is required
		// beforehand.
		if (RestoreUiFragment.instance != null) {
			AimingLinkLogger.warn("LinkLib",
					"Restore UI already exists.");
			return;
		}

		RestoreUiFragment.instance = new RestoreUiFragment();

		RestoreUiFragment.instance.setListener(listener);

		RestoreUiFragment.instance.setTargetFragment(null,
				AimingLink.RC_RESTORE_UI);

		RestoreUiFragment.instance.show(activity.getFragmentManager(), "dialog");
	}

	public static void setLinkAuthToken(Activity activity, String token)
			throws IOException {
		AimingLinkLogger.logMethodName();

		// Writes to the encrypted store first and then to memory; an IOException from the store
		// reaches the caller.
		LinkAuthTokenWriter.saveLinkAuthToken(activity, token);
	}

	public static LinkedHashMap<String, String> systemInfo(Context context) {
		AimingLinkLogger.logMethodName();

		// LinkedHashMap keeps insertion order, so the entries come out in the order they are put
		// here.
		LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();

		info.put("android release", Build.VERSION.RELEASE);
		info.put("device model",
				Build.BRAND + " " + Build.MODEL);
		info.put("linklib version", AimingLink.getLinkSDKVersion());

		// facebook sdk
		try {
			info.put("facebook sdk version", FacebookSdk.getSdkVersion());
		} catch (Exception e) {
			info.put("facebook sdk version", e.toString());
		}

		// twitter sdk
		try {
			info.put("twitter sdk version",
					Twitter.getInstance().getVersion());
		} catch (Exception e) {
			info.put("twitter sdk version", e.toString());
		}

		// google play service sdk
		try {
			// Reads the version from the app's manifest meta-data. If the key is absent,
			// Bundle.getInt returns 0; if there is no meta-data bundle at all, the resulting
			// exception is caught below.
			Bundle bundle = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA).metaData;
			info.put("google sdk version",
					String.valueOf(bundle
							.getInt("com.google.android.gms.version")));
		} catch (Exception e) {
			info.put("google sdk version", e.toString());
		}

		return info;
	}
}
