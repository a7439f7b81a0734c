/*
 * Supplies the auth token from the nearest source: the in-memory global first, then the encrypted
 * store, and only then the server. A token loaded from disk is copied into the global. A token
 * fetched from the server is written to disk before the global, so later calls stop at the first
 * or second step. Results and errors reach the caller only through the listener, synchronously for
 * cached tokens and asynchronously for the server fetch.
 */
package com.norlanex.link.auth.agent;

import android.app.Activity;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.AimingLinkAuth.LinkAuthTokenError;
import com.norlanex.link.auth.api.AuthAPIsService;
import com.norlanex.link.auth.api.AuthApiFactory;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.EncryptedConfigStore;
import com.norlanex.link.common.StyledTextHelper;
import com.norlanex.link.common.request.CommonRequestBody;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.RetrofitError.Kind;
import retrofit.client.Response;

/**
 * Fetch LinkAuthToken from AuthAPIs server.
 *
 */
public class LinkAuthTokenFetcher {

	/**
	 * Fetch LinkAuthToken from AuthAPIs server.
	 * 
	 * @param activity an activity instance of Android
	 * @param listener receives the token or the error
	 */
    public static void requestLinkAuthToken(
    		final Activity activity,
    		final AimingLinkAuth.LinkAuthTokenListener listener ) {

        if ( hasToken( AimingLinkGlobal.getInstance() ) ) {
            listener.onSuccess( AimingLinkGlobal.getInstance().getLinkAuthToken() );
        } else {
            EncryptedConfigStore encryptedConfig = new EncryptedConfigStore( activity );
            String savedToken = encryptedConfig.getAuthToken();
            // An empty saved string counts as no token, the same as null, so it leads to a server
            // fetch.
            if ( savedToken != null && savedToken.length() > 0 ) {
                AimingLinkGlobal.getInstance().setLinkAuthToken( savedToken );
                listener.onSuccess( savedToken );
            }
            else {
                // Syncs with API server
                fetchFromServer( activity, listener );
            }
        }
    }

    private static void fetchFromServer(
    		final Activity activity,
    		final AimingLinkAuth.LinkAuthTokenListener listener )
    {
    	AuthAPIsService service  = AuthApiFactory.create( AimingLinkGlobal.getInstance().getLinkBaseUrl() );
    	
		@SuppressWarnings("unchecked")
		Callback<LinkAuthToken> getLinkAuthTokenCallback =
    		new Callback<LinkAuthToken>()
		{
            @Override
            public void success( LinkAuthToken apiToken, Response response ) {
                // A response with a blank token is reported as INVALID_RESPONSE, and nothing is
                // stored on disk or in the global.
                if ( StyledTextHelper.isBlank( apiToken.getToken() ) ) {
                    listener.onFailure( LinkAuthTokenError.INVALID_RESPONSE,
                                        "Invalid link auth token!" );
                } else {
                    try {
						new EncryptedConfigStore( activity ).setAuthToken( apiToken.getToken() );
					} catch (Exception e) {
						listener.onFailure( LinkAuthTokenError.DISK, e.toString() );
						return;
					}
		            AimingLinkGlobal.getInstance().setLinkAuthToken( apiToken.getToken() );
		            listener.onSuccess( apiToken.getToken() );
                }
            }

            @Override
            public void failure( RetrofitError error ) {
            	if ( error.getKind() == Kind.NETWORK ) {
            		listener.onFailure( LinkAuthTokenError.NETWORK, error.getMessage() );
            	}
            	else if ( error.getKind() == Kind.HTTP && error.getResponse().getStatus() == 503 ) {
            		listener.onFailure( LinkAuthTokenError.API, error.getMessage() );
            	}
            	else {
	                listener.onFailure( LinkAuthTokenError.UNKNOWN, error.getMessage() );
            	}
            }
        };
        // The request body is a new CommonRequestBody carrying no data from the caller.
        service.getLinkAuthToken( new CommonRequestBody(), getLinkAuthTokenCallback );
    }
    
    /**
     * A token of length zero counts as missing, so a global set to an empty string still falls
     * through to the encrypted store.
     */
    private static boolean hasToken( final AimingLinkGlobal config ) {
        String token = config.getLinkAuthToken();
        return token != null && token.length() > 0;
    }
    
}
