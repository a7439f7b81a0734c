/*
 * Connects a social provider account to the current account. login signs in with the provider,
 * keeps the AuthResult, and calls connectProvider(false), which posts the current auth token,
 * provider name and provider tokens to the server. The constructor refuses to build a connector
 * without an auth token. Failures are mapped to ConnectError and passed back together with the
 * connector itself, which lets a caller call connectProvider(true) on the same instance, reusing
 * the stored login result with force set.
 */
package com.norlanex.link.auth.agent;

import android.app.Activity;
import android.text.TextUtils;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.auth.ProviderRegistry;
import com.norlanex.link.auth.api.AuthAPIsService;
import com.norlanex.link.auth.api.AuthApiFactory;
import com.norlanex.link.auth.model.ConnectProviderRequestBody;
import com.norlanex.link.auth.model.LinkAuthToken;
import com.norlanex.link.auth.provider.AuthListener;
import com.norlanex.link.auth.provider.AuthResult;
import com.norlanex.link.auth.provider.SocialProvider;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.request.ErrorResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.RetrofitError.Kind;
import retrofit.client.Response;

/**
 * Connector for a social network.
 *
 */
public class ProviderConnector {

	/** Interface to deliver a result. */
	public interface ConnectCallback {
		void onSuccess( AuthResult authResult );
		void onError( ProviderConnector connector, ConnectError error );
	}
	
	/** Error of connection. */
	public static enum ConnectError {
		/**
		 * NOERROR only selects a success message in toMessage; no code here passes it to onError.
		 */
		NOERROR, NETWORK, LOGIN, LOGIN_CANCELED, DUPLICATED_CAN_NOT_RETRY, DUPLICATED_RETRY_OK, UNKNOWN_2, UNKNOWN_3;
		
		/**
		 * UNKNOWN_2 has no case of its own and uses the default resource.
		 */
		public String toMessage( Activity activity ) {
			int stringId;
			switch ( this ) {
			case NOERROR:
				stringId = R.string.linklib_connect_success;
				break;
			case NETWORK:
				stringId = R.string.linklib_connect_error_network;
				break;
			case LOGIN:
				stringId = R.string.linklib_connect_error_unknown_001;
				break;
			case LOGIN_CANCELED:
				stringId = R.string.linklib_connect_error_cancel;
				break;
			case DUPLICATED_CAN_NOT_RETRY:
				stringId = R.string.linklib_connect_error_duplicated;
				break;
			case DUPLICATED_RETRY_OK:
				stringId = R.string.linklib_connect_confirm_force_message;
				break;
			case UNKNOWN_3:
				stringId = R.string.linklib_connect_error_unknown_003;
				break;
			default:
				stringId = R.string.linklib_connect_error_unknown_002;
				break;
			}
			return activity.getString( stringId );
		}
	}
	
	/**
	 * authResult is set only by a successful login and stays null until then.
	 */
	private Activity activity;
	private SocialProvider provider;
	private AuthResult authResult;
	private ConnectCallback callback;

	/**
	 * A null or empty token throws a plain Exception before any field is assigned.
	 */
	public ProviderConnector( Activity activity, SocialProvider provider, ConnectCallback callback ) throws Exception {
		String linkAuthToken = AimingLinkAuth.getLinkAuthToken(activity);
		if ( TextUtils.isEmpty(linkAuthToken) ) {
			throw new Exception( "Required LinkAuthToken. "
					+ "You must call requestLinkAuthToken at first." );	
		}
		this.activity = activity;
		this.provider = provider;
		this.callback = callback;
	}
	
	public void login() {
		ProviderRegistry
	        .getProvider( activity, provider )
	        .login( new AuthListener() {
	            @Override
	            public void onSuccess( AuthResult authResult ) {
	            	ProviderConnector.this.authResult = authResult;
	            	connectProvider( false );
	            }
	            @Override
	            public void onFailure( String failedProvider, Status status, String message ) {
	            	// CANCELED maps to LOGIN_CANCELED and CAN_NOT_GET_ACCESS_TOKEN maps to LOGIN;
	            	// every other status is reported as NETWORK.
	            	switch( status ) {
					case CANCELED:
						callback.onError(ProviderConnector.this, ConnectError.LOGIN_CANCELED);
						break;
					case CAN_NOT_GET_ACCESS_TOKEN:
						callback.onError(ProviderConnector.this, ConnectError.LOGIN);
						break;
					default:
						callback.onError(ProviderConnector.this, ConnectError.NETWORK);
						break;
	            	}
	            }
	        } );
	}
	
	/**
	 * authResult must already be set by a successful login(), because its token and secret are
	 * read without a null check.
	 */
	public void connectProvider( boolean force ) {
		AuthAPIsService service  = AuthApiFactory.create( AimingLinkGlobal.getInstance().getLinkBaseUrl() );
		  
		@SuppressWarnings("unchecked")
		Callback<LinkAuthToken> connectionCallback =
			new Callback<LinkAuthToken>() {
		        @Override
		        public void success( LinkAuthToken apiToken, Response response ) {
		            // Reports the provider sign-in result; the LinkAuthToken returned by the server
		            // is not used.
		            callback.onSuccess( authResult );
		        }

		        @Override
		        public void failure( RetrofitError error ) {
		        	// UNKNOWN_2 remains for errors that are neither network nor HTTP and for
		        	// unlisted HTTP statuses such as 403.
		        	ConnectError errorType = ConnectError.UNKNOWN_2;
		        	if ( error.getKind() == Kind.NETWORK ) {
		        		errorType = ConnectError.NETWORK;
		        	}
		        	else if ( error.getKind() == Kind.HTTP ) {
		        		switch ( error.getResponse().getStatus() ) {
		        		// A 409 means the provider account is already connected. Only the error
		        		// content "auth/account_already_used" rules out a retry, and any other 409
		        		// content, or a body without it, allows one.
		        		case 409:
		        			if ( "auth/account_already_used".equalsIgnoreCase( ErrorResponse.contentOf( error ) ) ) {
		        				errorType = ConnectError.DUPLICATED_CAN_NOT_RETRY;
		        			}
		        			else {
		        				errorType = ConnectError.DUPLICATED_RETRY_OK;
		        			}
		        			break;

		        		// 400, 404 and 500 share UNKNOWN_3, which has its own message distinct
		        		// from the UNKNOWN_2 default.
		        		case 400:
		        		case 404:
		        		case 500:
		        			errorType = ConnectError.UNKNOWN_3;
		        			break;

		        		default:
		        			break;
		        		}
		        	}
		            callback.onError( ProviderConnector.this, errorType );
		        }
		    };

		// force is false when this is reached through login and otherwise comes from the caller;
		// the auth token is read again at request time.
		ConnectProviderRequestBody body =
				new ConnectProviderRequestBody(
						AimingLinkAuth.getLinkAuthToken( activity ),
						provider.getName(), 
						authResult.token, 
						authResult.tokenSecret, 
						null,
						force );
		// Each call builds a new service and callback, so calling connectProvider twice sends two
		// independent requests and can report twice.
		service.postAuthConnections( body, connectionCallback  );
	}


}
