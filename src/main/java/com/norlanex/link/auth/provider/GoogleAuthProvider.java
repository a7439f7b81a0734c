/*
 * Signs a user in with a Google account and returns a Google+ profile id, display name and OAuth
 * token through an AuthListener. The flow is driven by activity results, so the host activity must
 * forward them to onActivityResult; login only stores the listener and opens the account picker.
 * The picked account builds a GoogleApiClient, and connection failures, resolutions and retries
 * move through the connecting and resolutionInProgress flags until onConnected runs. onConnected
 * reads the profile and token on a background thread and reports on the main thread through
 * deliverResult. The listener field is shared by every callback and is set only by login.
 */
package com.norlanex.link.auth.provider;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

/**
 * Get Google access_token
 */
public class GoogleAuthProvider implements AuthProvider, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Flow: login opens the account picker (request 9002), and connectWithAccount connects the
     * client. A failed connect may start a resolution (request 9001). onConnected then fetches the
     * profile and token on a background thread; a token that needs the user's consent starts its
     * consent screen (request 9001 too).
     */
    private final Activity activity;
    /**
     * Rebuilt by each connectWithAccount; reconnect and the retry paths act on the latest
     * instance, and it is null until an account has been picked.
     */
    private GoogleApiClient apiClient;
    /**
     * These two flags let onConnectionFailed start at most one resolution per connect started by
     * connectWithAccount or by a successful 9001 result.
     */
    private boolean resolutionInProgress = false;
    private boolean connecting = false;
    /**
     * onActivityResult and onConnectionFailed call this without a null check, so login must run
     * before any of their callbacks arrive.
     */
    private AuthListener listener;

    public GoogleAuthProvider(Activity activity) {
        this.activity = activity;
    }
    
    private void connectWithAccount(String accountName) {
        // The account name ties the client to the account chosen in the picker; Plus.API with the
        // Plus login scope is what lets onConnected read the current person.
        apiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .setAccountName(accountName)
                .build();

        // Set before connect so that a failure reported for this connect may start a resolution.
        connecting = true;
        apiClient.connect();
    }

    /**
     * Returns true only when Play Services reports SUCCESS; otherwise it shows the library's error
     * dialog if the error is user-resolvable, or just logs, and returns false in both cases.
     */
    public static boolean isPlayServicesAvailable(Activity activity) {
        boolean available = true;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, 9003).show();
            } else {
                AimingLinkLogger.info("LinkLib_Google", "This device is not supported.");
            }
            available = false;
        }
        return available;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // 9001 must match the code passed to startResolutionForResult in onConnectionFailed and
        // to the consent screen started in fetchToken.
        if (requestCode == 9001) {
            // After a successful resolution or consent, onConnectionFailed acts on the retry.
            connecting = responseCode == Activity.RESULT_OK;
            // Cleared for either outcome, so no resolution is counted as pending any more.
            resolutionInProgress = false;
            if (responseCode == Activity.RESULT_OK) {
                // Retries on the existing client, which runs onConnected again.
                apiClient.reconnect();
            } else {
                // A cancelled resolution or consent ends the flow; for example resultCode 0 gives
                // the message "requestCode9001 has failed with resultCode=0".
                listener.onFailure("google", AuthListener.Status.CAN_NOT_GET_ACCESS_TOKEN, "requestCode" + requestCode + " has failed with resultCode=" + responseCode);
            }
        } else if (requestCode == 9002) {
            try {
                // If the picker returns no intent, this throws NullPointerException, which the
                // catch reports as CANCELED.
                String accName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // Without an account name no client is built and the listener is not called.
                if (accName != null) {
                    AimingLinkLogger.info("LinkLib_Google", "Account Name = " + accName);
                    connectWithAccount(accName);
                }
            } catch (RuntimeException e) {
                listener.onFailure("google", AuthListener.Status.CANCELED, "Account not be selected!");
                AimingLinkLogger.error("LinkLib_Google", "Account not selected", e);
            }
        }
    }

    @Override
    public void login(AuthListener listener) {
        this.listener = listener;
        // The picker lists only accounts of type com.google, and the true argument makes it prompt
        // even when a single account exists.
        Intent googlePickerIntent = AccountPicker.newChooseAccountIntent(
                null,
                null,
                new String[] { "com.google" },
                true,
                null,
                null,
                null,
                null);

        // 9002 must match the branch in onActivityResult that reads the chosen account.
        activity.startActivityForResult(googlePickerIntent, 9002);
    }

    @Override
    public void onConnected(final Bundle bundle) {
        // Starts with empty strings and is filled in by the background task; this same object is
        // what onSuccess receives.
        final AuthResult result = new AuthResult(SocialProvider.GOOGLE, "", "", "");

        if (bundle != null) {
            for (String s : bundle.keySet()) {
                bundle.getString(s);
            }
        }

        // work on background thread
        new AsyncTask<String, Void, AuthListener.Status>() {
            @Override
            protected AuthListener.Status doInBackground(String... args) {
                return fetchCredentials(args);
            }

            @Override
            protected void onPostExecute(AuthListener.Status status) {
                deliverResult(status);
            }

            // Any exception, including one from a null person, is mapped by the network check to
            // NETWORK_ERROR or CAN_NOT_GET_ACCESS_TOKEN; when fetchToken returns null without
            // throwing, status stays null and the flow waits for the 9001 result to reconnect.
            AuthListener.Status fetchCredentials(String... args) {
                AuthListener.Status status = null;
                try {
                    Person person = Plus.PeopleApi.getCurrentPerson(apiClient);
                    result.userId = person.getId();
                    result.userName = person.getDisplayName();
                    String token = fetchToken();
                    if (token != null) {
                        // Removes the token from the local token cache so a later getToken asks
                        // for a new one; the string itself is still returned in the result.
                        GoogleAuthUtil.clearToken(activity, token);
                        result.token = token;
                        status = AuthListener.Status.SUCCESS;
                    }
                } catch (Exception e) {
                    if (AimingLinkGlobal.isNetworkConnected(activity)) {
                        status = AuthListener.Status.CAN_NOT_GET_ACCESS_TOKEN;
                    } else {
                        status = AuthListener.Status.NETWORK_ERROR;
                    }
                }
                return status;
            }

            // getToken blocks on the network, which is why it runs inside doInBackground; the
            // scope string is "oauth2:" followed by Scopes.PLUS_ME.
            String fetchToken() throws Exception {
                String token = null;
                try {
                    token = GoogleAuthUtil.getToken(activity, Plus.AccountApi.getAccountName(apiClient), "oauth2:" + Scopes.PLUS_ME);
                } catch (UserRecoverableAuthException e) {
                    AimingLinkLogger.error("LinkLib_Google", "Exception when get google auth token: UserRecoverableAuthException", e);
                    // A user-recoverable error shows its consent screen and leaves the token null.
                    // Its result comes back through onActivityResult with request code 9001.
                    activity.startActivityForResult(e.getIntent(), 9001);
                }
                return token;
            }

            void deliverResult(AuthListener.Status status) {
                // A null status means a consent screen was started and its result is still
                // pending, so nothing is sent to the listener here.
                if (listener == null || status == null) {
                    AimingLinkLogger.error("LinkLib_Google", "Got provider user: Error = " + status);
                } else {
                    switch (status) {
                        case SUCCESS:
                            listener.onSuccess(result);
                            break;
                        case NETWORK_ERROR:
                            listener.onFailure("google", AuthListener.Status.NETWORK_ERROR, "Network error");
                            break;
                        // fetchCredentials never returns CANCELED, so this default only covers
                        // CAN_NOT_GET_ACCESS_TOKEN.
                        default:
                            listener.onFailure("google", AuthListener.Status.CAN_NOT_GET_ACCESS_TOKEN, "Cannot get access token");
                            break;
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Example: connectWithAccount sets connecting true; the first failure clears it and may
        // start a resolution, and any further failure before a successful 9001 result or a new
        // connectWithAccount is ignored.
        if (!resolutionInProgress && connecting) {
            connecting = false;
            if (connectionResult.hasResolution()) {
                try {
                    resolutionInProgress = true;
                    connectionResult.startResolutionForResult(activity, 9001);
                } catch(IntentSender.SendIntentException e) {
                    // this means the connection should be tried again
                    resolutionInProgress = false;
                    // Retries the same client while connecting is already false, so a failure of
                    // this retry does not reach the listener through this method.
                    apiClient.connect();
                }
            } else {
                // An unresolvable failure reports NETWORK_ERROR when the network check returns
                // false, otherwise CAN_NOT_GET_ACCESS_TOKEN.
                if (AimingLinkGlobal.isNetworkConnected(activity)) {
                    listener.onFailure("google", AuthListener.Status.CAN_NOT_GET_ACCESS_TOKEN, "Cannot resolvable");
                } else {
                    listener.onFailure("google", AuthListener.Status.NETWORK_ERROR, "Cannot resolvable");
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects the current client after a suspension, leaving both flags as they are.
        apiClient.connect();
    }
}
