/*
 * Deletes the current account on the server, then clears the stored auth token from both the
 * encrypted store and the in-memory global, and reports to the listener. A token must already
 * exist, so callers need requestLinkAuthToken to have run first. The server call is asynchronous
 * and every outcome arrives in the callback. A 404 is handled like success because the account is
 * already gone.
 */
package com.norlanex.link.auth.agent;

import android.app.Activity;
import android.text.TextUtils;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.AimingLinkAuth.DeleteAccountError;
import com.norlanex.link.auth.api.AuthAPIsService;
import com.norlanex.link.auth.api.AuthApiFactory;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.EncryptedConfigStore;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.RetrofitError.Kind;
import retrofit.client.Response;

/**
 * Agent to delete Link Account.
 *
 */
public class AccountDeleter {

	/**
	 * Delete Link Account.
	 * 
	 * Before calling deleteAccount(), acquire linkAuthToken using requestLinkAuthToken().
	 * @throws IllegalStateException if no LinkAuthToken is available
	 */
    public static void deleteAccount(
    		final Activity activity,
    		final AimingLinkAuth.DeleteAccountListener listener )
    		throws IllegalStateException {

    	// This check runs before any request is built, so a null or empty token throws
    	// IllegalStateException synchronously instead of reaching the listener.
    	String linkAuthToken = AimingLinkAuth.getLinkAuthToken( activity );
		if ( TextUtils.isEmpty( linkAuthToken ) ) {
			throw new IllegalStateException( "Required LinkAuthToken. "
					+ "You must call requestLinkAuthToken at first." );	
		}
    	
    	AuthAPIsService service  = AuthApiFactory.create( AimingLinkGlobal.getInstance().getLinkBaseUrl() );
    	
    	Callback<JSONObject> deleteAccountCallback = new Callback<JSONObject>() {
            @Override
            public void success( JSONObject body, Response response ) {
            	clearLocalToken();
            }

            @Override
            public void failure( RetrofitError error ) {
            	DeleteAccountError errorType = DeleteAccountError.UNKNOWN;
            	if ( error.getKind() == Kind.NETWORK ) {
            		errorType = DeleteAccountError.NETWORK;
            	}
            	else if ( error.getKind() == Kind.HTTP ) {
            		// Only 404 changes the outcome here; every other HTTP status falls through and
            		// is reported as UNKNOWN.
            		switch ( error.getResponse().getStatus() ) {
            		case 404:
                		// This account is already deleted.
            			// => Regard it as success
            			clearLocalToken();
            			return;

            		default:
            			break;
            		}
            	}
            	
            	listener.onFailure( errorType, error.getMessage() );
            }
            
    		// The persisted token is cleared before the in-memory one; if the disk write throws,
    		// the listener gets DISK, onSuccess is not called and the global token is left as it
    		// was.
    		private void clearLocalToken() {
				try {
					new EncryptedConfigStore( activity ).setAuthToken(null);
				} catch (Exception e) {
					listener.onFailure( DeleteAccountError.DISK, e.toString() );
	            	return;
				}
				AimingLinkGlobal.getInstance().setLinkAuthToken( null );
                listener.onSuccess();
			}
    	};
    	
    	service.authAccountDelete( AimingLinkAuth.getLinkAuthToken( activity ), deleteAccountCallback );
    }
    
}
