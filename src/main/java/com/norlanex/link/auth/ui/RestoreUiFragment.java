/*
 * Shows a full-screen dialog with three provider buttons. Pressing one runs a ConnectionRestorer
 * and disables every button until it answers. Success ends the UI with the new token and closes
 * the dialog, and a DISK error closes it with ERROR_DISK; any other error shows a message and
 * enables the buttons again. Every close path calls endUi, and its ended flag keeps only the first
 * result.
 */
package com.norlanex.link.auth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.AimingLinkAuth.RestoreResult;
import com.norlanex.link.auth.agent.ConnectionRestorer;
import com.norlanex.link.auth.agent.ConnectionRestorer.RestoreCallback;
import com.norlanex.link.auth.agent.ConnectionRestorer.RestoreError;
import com.norlanex.link.auth.provider.SocialProvider;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.DialogHelper;

/**
 * Restores the link user connected to the account of the provider whose button is pressed. The
 * listener hears onEndUi exactly once: SUCCESS with the token, ERROR_DISK, or CANCELED.
 */
public class RestoreUiFragment extends DialogFragment {

	/**
	 * Both dismiss paths reset this to null; unlike in ConnectUiFragment, endUi does not touch it.
	 */
	static public RestoreUiFragment instance = null;
	private AimingLinkAuth.RestoreUiListener listener;
	/**
	 * Set by the first endUi call; any result after that is dropped.
	 */
	private boolean ended = false;
	/**
	 * Index for index with providers in onCreateDialog.
	 */
	private View[] buttons;

	private final String TAG = "LinkLib";

	public RestoreUiFragment() {
	}

	public void setListener(AimingLinkAuth.RestoreUiListener listener) {
		this.listener = listener;
	}

	/********************
	 * DialogFragment overrides.
	 ********************/
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		AimingLinkLogger.info(TAG, "RestoreUiFragment onCancel");
		// A cancel (back key or touch outside) reports CANCELED here. The onDismiss that follows
		// then finds ended already set, so its own CANCELED is dropped.
		endUi(RestoreResult.CANCELED, null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		Dialog dialog = new Dialog(activity);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.linklib_dialog_restore);

		AimingLinkLogger.info(TAG, "Show RestoreUiFragment.");

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// providers[i] pairs with buttons[i], so reordering one array means reordering the other.
		final SocialProvider[] providers = { SocialProvider.TWITTER, SocialProvider.FACEBOOK, SocialProvider.GOOGLE };
		buttons = new View[] {
				dialog.findViewById(R.id.linklib_fragment_dialog_restore_twitter_button),
				dialog.findViewById(R.id.linklib_fragment_dialog_restore_facebook_button),
				dialog.findViewById(R.id.linklib_fragment_dialog_restore_google_button) };

		for (int i = 0; i < buttons.length; i++) {
			// Copied into a final local so each listener keeps its own provider rather than the
			// loop index.
			final SocialProvider provider = providers[i];
			buttons[i].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AimingLinkLogger.info(TAG, "RestoreUiFragment: " + provider.getName() + " button clicked!");
					restore(activity, provider);
				}
			});
		}

		View closeButton = dialog.findViewById(R.id.linklib_fragment_dialog_restore_close_button);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AimingLinkLogger.info(TAG, "RestoreUiFragment: CLOSE button clicked!");
				// Reports CANCELED before dismissing, so the CANCELED from onDismiss is dropped.
				endUi(RestoreResult.CANCELED, null);
				RestoreUiFragment.this.dismiss();
			}
		});

		return dialog;
	}

	@Override
	public void dismiss() {
		// Closed before its dialog was made (show not yet committed): no onDismiss will come.
		boolean noDialog = getDialog() == null;
		super.dismiss();
		if (noDialog) {
			// No onDismiss will run to clear it, so it is cleared here.
			instance = null;
			endUi(RestoreResult.CANCELED, null);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		AimingLinkLogger.info(TAG, "RestoreUiFragment onDismiss");
		instance = null;
		// Closed from outside (closeRestoreUi) without a result yet.
		endUi(RestoreResult.CANCELED, null);
	}

	private void restore(final Activity activity, final SocialProvider provider) {
		// Disabled first so a second press cannot start another restore while one is in flight.
		setButtonsEnabled(false);
		new ConnectionRestorer(activity, provider, new RestoreCallback() {

			@Override
			public void onSuccess(String linkAuthToken) {
				AimingLinkLogger.info(TAG, "Restored the link user of " + provider.getName());
				// The token reaches the listener before the dialog closes, so the onDismiss that
				// follows finds ended set and adds no CANCELED.
				endUi(RestoreResult.SUCCESS, linkAuthToken);
				// The result may come while the activity is stopped.
				dismissAllowingStateLoss();
			}

			@Override
			public void onError(RestoreError error, String errorMessage) {
				AimingLinkLogger.warn(TAG, "Restoring with " + provider.getName() + " failed: " + error + " " + errorMessage);
				// Buttons come back so the user can try again. On DISK this happens too, but the
				// dialog closes just after.
				setButtonsEnabled(true);
				int title = error == RestoreError.LOGIN_CANCELED ? R.string.linklib_restore_canceled_title : R.string.linklib_restore_failure;
				DialogHelper.showAlertDialog(activity, activity.getString(title), error.toMessage(activity));
				// DISK is the only error that ends the UI; the alert shown just above was opened
				// on the activity, not on this dialog.
				if (error == RestoreError.DISK) {
					endUi(RestoreResult.ERROR_DISK, null);
					dismissAllowingStateLoss();
				}
			}
		}).restoreConnection();
	}

	private void setButtonsEnabled(boolean enabled) {
		// buttons is null until onCreateDialog has run, so this must not be called before then.
		for (View button : buttons) {
			button.setEnabled(enabled);
		}
	}

	/** Reports the first result only; later ones (a dialog closed while signing in) are dropped. */
	private void endUi(RestoreResult result, String linkAuthToken) {
		if (ended) {
			return;
		}
		ended = true;
		AimingLinkLogger.info(TAG, "RestoreUiFragment end: " + result);
		if (listener != null) {
			listener.onEndUi(result, linkAuthToken);
		}
	}
}
