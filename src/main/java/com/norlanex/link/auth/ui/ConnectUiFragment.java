/*
 * Builds a full-screen dialog with one row per provider, asks the server which providers the
 * current link user has connected, and runs a ProviderConnector sign-in when a row's button is
 * pressed. Each row's progress view and enabled button follow whether its connection is in flight.
 * Closing goes through dismiss or onDismiss into endUi, whose ended flag makes the listener's
 * onEndUi fire at most once; endUi also clears the static instance.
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
import android.widget.Button;
import android.widget.TextView;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.agent.ProviderConnector;
import com.norlanex.link.auth.agent.ProviderConnector.ConnectCallback;
import com.norlanex.link.auth.agent.ProviderConnector.ConnectError;
import com.norlanex.link.auth.api.AuthApiFactory;
import com.norlanex.link.auth.model.ConnectedProviderList;
import com.norlanex.link.auth.provider.AuthResult;
import com.norlanex.link.auth.provider.SocialProvider;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.DialogHelper;
import com.norlanex.link.common.DialogHelper.DialogCallback;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows whether Twitter, Facebook and Google are connected to this link user, and connects the
 * one whose button is pressed. The listener hears onEndUi once the dialog goes, however it goes.
 */
public class ConnectUiFragment extends DialogFragment {

	/**
	 * endUi sets this back to null when the UI ends.
	 */
	static public ConnectUiFragment instance = null;
	private AimingLinkAuth.ConnectUiListener listener;
	/**
	 * Assigned in onCreateDialog before requestStatus is sent, since both of its callbacks loop
	 * over it.
	 */
	private ProviderRow[] rows;
	/**
	 * Set by the first endUi call, so the listener hears onEndUi only once.
	 */
	private boolean ended = false;

	private final String TAG = "LinkLib";

	public ConnectUiFragment() {
	}

	public void setListener(AimingLinkAuth.ConnectUiListener listener) {
		this.listener = listener;
	}

	/** The button, info text and progress of one provider. */
	private static class ProviderRow {
		final SocialProvider provider;
		final Button button;
		final TextView info;
		final View progress;
		final int iconOn;
		final int iconOff;

		/**
		 * Looks its views up in the dialog, so the dialog's content view must already be set. An
		 * id missing from the layout leaves a null field, which throws on first use.
		 */
		ProviderRow(Dialog dialog, SocialProvider provider, int buttonId, int infoId, int progressId, int iconOn, int iconOff) {
			this.provider = provider;
			this.button = (Button)dialog.findViewById(buttonId);
			this.info = (TextView)dialog.findViewById(infoId);
			this.progress = dialog.findViewById(progressId);
			this.iconOn = iconOn;
			this.iconOff = iconOff;
		}

		/**
		 * The text and the left icon change together; the icon is the on or off resource id given
		 * at construction.
		 */
		void showConnected(boolean connected) {
			info.setText(connected ? R.string.linklib_connected : R.string.linklib_not_connected);
			button.setCompoundDrawablesWithIntrinsicBounds(connected ? iconOn : iconOff, 0, 0, 0);
		}

		/**
		 * INVISIBLE rather than GONE keeps the row's layout the same size. Disabling the button
		 * stops a second press from starting another sign-in on this row.
		 */
		void showWorking(boolean working) {
			progress.setVisibility(working ? View.VISIBLE : View.INVISIBLE);
			button.setEnabled(!working);
		}
	}

	/********************
	 * DialogFragment overrides.
	 ********************/
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		Dialog dialog = new Dialog(activity);
		// requestFeature must come before setContentView, or Android throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.linklib_dialog_connect);

		AimingLinkLogger.info(TAG, "Show ConnectUiFragment.");

		// A transparent window background lets only the layout's own drawing show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Rows run Twitter, Facebook, Google, and each row's ids and icons must belong to its own
		// provider.
		rows = new ProviderRow[] {
				new ProviderRow(dialog, SocialProvider.TWITTER,
						R.id.linklib_fragment_dialog_connect_twitter_button,
						R.id.linklib_fragment_dialog_connect_twitter_info,
						R.id.linklib_fragment_dialog_connect_twitter_progress,
						R.drawable.icon_twitter, R.drawable.icon_twitter_off),
				new ProviderRow(dialog, SocialProvider.FACEBOOK,
						R.id.linklib_fragment_dialog_connect_facebook_button,
						R.id.linklib_fragment_dialog_connect_facebook_info,
						R.id.linklib_fragment_dialog_connect_facebook_progress,
						R.drawable.icon_facebook, R.drawable.icon_facebook_off),
				new ProviderRow(dialog, SocialProvider.GOOGLE,
						R.id.linklib_fragment_dialog_connect_google_button,
						R.id.linklib_fragment_dialog_connect_google_info,
						R.id.linklib_fragment_dialog_connect_google_progress,
						R.drawable.icon_google, R.drawable.icon_google_off) };

		// Each listener captures its own row (the final loop variable) and the activity from this
		// method.
		for (final ProviderRow row : rows) {
			row.button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AimingLinkLogger.info(TAG, "ConnectUiFragment: " + row.provider.getName() + " button clicked!");
					connect(activity, row);
				}
			});
		}

		View closeButton = dialog.findViewById(R.id.linklib_fragment_dialog_connect_close_button);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AimingLinkLogger.info(TAG, "ConnectUiFragment: CLOSE button clicked!");
				// Calls the overridden dismiss; once a dialog exists, the close ends in onDismiss
				// and so in endUi.
				ConnectUiFragment.this.dismiss();
			}
		});

		// Sent only after rows is set, because its callbacks read rows.
		requestStatus(activity);

		return dialog;
	}

	@Override
	public void dismiss() {
		// Closed before its dialog was made (show not yet committed): no onDismiss will come.
		boolean noDialog = getDialog() == null;
		super.dismiss();
		// With no dialog, super.dismiss brings no onDismiss, so endUi is called here instead.
		if (noDialog) {
			endUi();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		AimingLinkLogger.info(TAG, "ConnectUiFragment onDismiss");
		// A close through dismiss ends up here too; the ended flag in endUi drops the repeat.
		endUi();
	}

	/** Ends the UI once; a second close in the same frame (dismiss, then the queued onDismiss) is dropped. */
	private void endUi() {
		if (ended) {
			return;
		}
		ended = true;
		instance = null;
		if (listener != null) {
			listener.onEndUi();
		}
	}

	/** Asks the server which providers this link user has and shows each row's state. */
	private void requestStatus(Activity activity) {
		// Uses the base URL from AimingLinkGlobal and the token from AimingLinkAuth; the answer
		// arrives later through the callback.
		AuthApiFactory.create(AimingLinkGlobal.getInstance().getLinkBaseUrl())
				.getConnectedProvider(AimingLinkAuth.getLinkAuthToken(activity), new Callback<ConnectedProviderList>() {

			@Override
			public void success(ConnectedProviderList providers, Response r) {
				// A row shows connected only when its provider's getName() appears verbatim in the
				// list. An empty list marks all three rows not connected.
				List<String> names = providers.getProviders();
				for (ProviderRow row : rows) {
					row.showConnected(names.contains(row.provider.getName()));
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// Icons stay as the layout set them, and every row's info text is replaced with
				// the failure message.
				AimingLinkLogger.warn(TAG, "Getting connected providers failed: " + error.getMessage());
				for (ProviderRow row : rows) {
					row.info.setText(R.string.linklib_get_status_failed);
				}
			}
		});
	}

	/** Signs in with the row's provider and connects it; a duplicate that allows it is retried with force after a yes. */
	private void connect(final Activity activity, final ProviderRow row) {
		ProviderConnector connector;
		try {
			// The constructor may throw. Then the press is only logged, no row is marked working,
			// and the button stays enabled.
			connector = new ProviderConnector(activity, row.provider, new ConnectCallback() {

				@Override
				public void onSuccess(AuthResult authResult) {
					AimingLinkLogger.info(TAG, "Connected " + row.provider.getName());
					// Progress stops and the button is enabled again before the row is marked
					// connected.
					row.showWorking(false);
					row.showConnected(true);
					DialogHelper.showAlertDialog(activity, activity.getString(R.string.linklib_connect_success), activity.getString(R.string.linklib_connect_success_message));
				}

				@Override
				public void onError(final ProviderConnector connector, ConnectError error) {
					AimingLinkLogger.warn(TAG, "Connecting " + row.provider.getName() + " failed: " + error);
					row.showWorking(false);
					// Only DUPLICATED_RETRY_OK offers a retry. On yes, the same connector runs
					// connectProvider(true) instead of login().
					if (error == ConnectError.DUPLICATED_RETRY_OK) {
						DialogHelper.showConfirmDialog(activity,
								R.string.linklib_connect_confirm_force_title,
								R.string.linklib_connect_confirm_force_message,
								R.string.linklib_yes,
								R.string.linklib_no,
								new DialogCallback() {

							@Override
							public void onConfirm() {
								row.showWorking(true);
								connector.connectProvider(true);
							}

							// Declining leaves the row as it was before the press: idle, with its
							// earlier connected state.
							@Override
							public void onCancel() {
							}
						});
					} else {
						// A cancelled sign-in gets its own title; every other error uses the
						// failure title, and error.toMessage supplies the text.
						int title = error == ConnectError.LOGIN_CANCELED ? R.string.linklib_connect_canceled_title : R.string.linklib_connect_failure;
						DialogHelper.showAlertDialog(activity, activity.getString(title), error.toMessage(activity));
					}
				}
			});
		} catch (Exception e) {
			AimingLinkLogger.error(TAG, "Can not connect " + row.provider.getName(), e);
			return;
		}
		// Set before login starts, so the button stays disabled for the whole sign-in; onSuccess
		// and onError both clear it.
		row.showWorking(true);
		connector.login();
	}
}
