// Stand-in for the Facebook SDK (com.facebook.login.LoginManager), for this build and its tests only.
// The login starts the login screen with startActivityForResult(intent, REQUEST_CODE). Its result,
// forwarded to CallbackManager.onActivityResult, carries the signed-in account in the EXTRA_*
// extras: RESULT_CANCELED is a cancel, EXTRA_ERROR a failure.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.access_token";
    public static final String EXTRA_USER_ID = "com.facebook.login.user_id";
    public static final String EXTRA_USER_NAME = "com.facebook.login.user_name";
    public static final String EXTRA_ERROR = "com.facebook.login.error";

    private static LoginManager instance;

    private AccessToken currentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The login screen here is only an implicit ACTION_LOGIN intent, unlike the SDK, which
        // starts its own login activity.
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                deliverResult(resultCode, data, callback);
                return true;
            }
        });
    }

    public synchronized void logOut() {
        // Only this manager's field is cleared, unlike the SDK, whose logOut also clears the
        // current AccessToken and Profile.
        currentAccessToken = null;
    }

    private void deliverResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data == null) {
            callback.onError(new FacebookException("Login screen returned no result"));
        } else if (data.hasExtra(EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
        } else if (data.getStringExtra(EXTRA_ACCESS_TOKEN) == null) {
            callback.onError(new FacebookException("Login screen returned no access token"));
        } else {
            AccessToken accessToken = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                    data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_USER_NAME));
            synchronized (this) {
                currentAccessToken = accessToken;
            }
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
