/*
 * Restores a user's auth token by signing in to a social provider and asking the server which
 * account is connected to that provider login. restoreConnection starts the provider login; on
 * success it keeps the AuthResult in a field and calls lookupConnection, which sends the provider
 * name, access token and secret to the server. A returned token is saved to the encrypted store
 * and then to the global. Each failure is mapped to a RestoreError and passed to the
 * RestoreCallback with a message.
 */
package com.norlanex.link.auth.agent;

import android.app.Activity;

import com.norlanex.link.R;
import com.norlanex.link.auth.ProviderRegistry;
import com.norlanex.link.auth.api.AuthApiFactory;
import com.norlanex.link.auth.api.AuthAPIsService;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.auth.provider.AuthListener;
import com.norlanex.link.auth.provider.AuthResult;
import com.norlanex.link.auth.provider.SocialProvider;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.EncryptedConfigStore;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.RetrofitError.Kind;
import retrofit.client.Response;

/**
 * Set LinkAuthToken by looking up the connection with a social network.
 * 
 */
public class ConnectionRestorer {

    /** Interface to deliver a result. */
    public interface RestoreCallback {

        /**
         * Receives the restored token only after it has been written both to the encrypted store
         * and to the global.
         */
        void onSuccess( String linkAuthToken );

        /**
         * errorMessage is the provider's message for login failures, the Retrofit message for
         * server failures, or the exception text for DISK.
         */
        void onError( RestoreError error, String errorMessage );
    }

    /**
     * Error of connection.
     */
    public static enum RestoreError {
        NETWORK,
        LOGIN_CANCELED,
        LOGIN,
        LINK_USER_NOT_FOUND,
        DISK,
        UNKNOWN_5;

        /**
         * Maps each error to a localized string resource; UNKNOWN_5 has no case of its own and
         * uses the default resource.
         */
        public String toMessage( Activity activity ) {
            int stringId;
            switch ( this ) {
            case NETWORK:
                stringId = R.string.linklib_restore_error_network;
                break;
            case LOGIN_CANCELED:
                stringId = R.string.linklib_restore_error_cancel;
                break;
            case LOGIN:
                stringId = R.string.linklib_restore_error_unknown_006;
                break;
            case LINK_USER_NOT_FOUND:
                stringId = R.string.linklib_restore_error_link_user_not_found;
                break;
            case DISK:
                stringId = R.string.linklib_restore_error_unknown_004;
                break;
            default:
                stringId = R.string.linklib_restore_error_unknown_005;
                break;
            }
            return activity.getString( stringId );
        }
    }

    private final Activity activity;
    private final SocialProvider provider;
    private final RestoreCallback callback;
    /**
     * Set only by a successful provider login and read by lookupConnection; it stays null until
     * then.
     */
    private AuthResult authResult;

    public ConnectionRestorer( Activity activity, SocialProvider provider, RestoreCallback callback ) {
        this.activity = activity;
        this.provider = provider;
        this.callback = callback;
    }

    /**
     * Restore the connection with a social network
     */
    public void restoreConnection() {
        ProviderRegistry
            .getProvider( activity, provider )
            .login( new AuthListener() {
                @Override
                public void onSuccess( AuthResult authResult ) {
                    ConnectionRestorer.this.authResult = authResult;
                    lookupConnection();
                }
                @Override
                public void onFailure( String failedProvider, AuthListener.Status status, String message ) {
                    // Only CANCELED and CAN_NOT_GET_ACCESS_TOKEN get their own errors; every other
                    // login status is reported as NETWORK.
                    switch( status ) {
                    case CANCELED:
                        callback.onError( RestoreError.LOGIN_CANCELED, message );
                        break;
                    case CAN_NOT_GET_ACCESS_TOKEN:
                        callback.onError( RestoreError.LOGIN, message );
                        break;
                    default:
                        callback.onError( RestoreError.NETWORK, message );
                        break;
                    }
                }
            } );
    }

    /**
     * Runs only after a successful login, because authResult is read without a null check.
     */
    private void lookupConnection() {
        // A new service is built for each lookup, using the base URL currently held by the global.
        AuthAPIsService service  = AuthApiFactory.create( AimingLinkGlobal.getInstance().getLinkBaseUrl() );

        @SuppressWarnings("unchecked")
        Callback<LinkAuthToken> connectionCallback =
            new Callback<LinkAuthToken>() {
                @Override
                public void success( LinkAuthToken apiToken, Response response ) {
                    // The disk write comes first; if it throws, the callback gets DISK and neither
                    // the global token nor onSuccess is reached.
                    try {
                        new EncryptedConfigStore( activity ).setAuthToken( apiToken.getToken() );
                    } catch ( Exception e ) {
                        callback.onError( RestoreError.DISK, e.toString() );
                        return;
                    }
                    AimingLinkGlobal.getInstance().setLinkAuthToken( apiToken.getToken() );
                    callback.onSuccess( apiToken.getToken() );
                }

                @Override
                public void failure( RetrofitError error ) {
                    RestoreError errorType = RestoreError.UNKNOWN_5;
                    if ( error.getKind() == Kind.NETWORK ) {
                        errorType = RestoreError.NETWORK;
                    }
                    else if ( error.getKind() == Kind.HTTP ) {
                        // Only 404 changes the result, to LINK_USER_NOT_FOUND; 400, 409, 500 and
                        // any other status keep UNKNOWN_5, as do errors whose kind is neither
                        // NETWORK nor HTTP.
                        switch ( error.getResponse().getStatus() ) {
                        case 404:
                            errorType = RestoreError.LINK_USER_NOT_FOUND;
                            break;

                        case 400:
                        case 409:
                        case 500:
                        default:
                            break;
                        }
                    }
                    callback.onError( errorType, error.getMessage() );
                }
            };

        // The request keys are fixed strings; the provider name comes from
        // SocialProvider.getName() and both token fields from the stored login result.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put( "provider", provider.getName() );
        map.put( "provider_access_token", authResult.token );
        map.put( "provider_access_token_secret", authResult.tokenSecret );

        service.getAuthConnectionLookup( map, connectionCallback );
    }

}
