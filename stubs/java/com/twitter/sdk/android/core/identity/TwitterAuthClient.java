// Stand-in for the Twitter SDK (com.twitter.sdk.android.core.identity.TwitterAuthClient), for this
// build and its tests only. authorize starts the authorize screen with
// startActivityForResult(intent, REQUEST_CODE). Its result, forwarded to onActivityResult, carries
// the signed-in account in the EXTRA_* extras: RESULT_CANCELED is a cancel, EXTRA_ERROR a failure.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public static final int REQUEST_CODE = 140;
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.AUTHORIZE";
    public static final String EXTRA_TOKEN = "com.twitter.sdk.android.token";
    public static final String EXTRA_TOKEN_SECRET = "com.twitter.sdk.android.token_secret";
    // a long
    public static final String EXTRA_USER_ID = "com.twitter.sdk.android.user_id";
    public static final String EXTRA_USER_NAME = "com.twitter.sdk.android.user_name";
    public static final String EXTRA_ERROR = "com.twitter.sdk.android.error";

    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent(ACTION_AUTHORIZE), REQUEST_CODE);
    }

    // Results with another request code, or with no authorize pending, are ignored.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Callback<TwitterSession> pending = callback;
        callback = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            pending.failure(new TwitterException("Authorize failed, request was canceled."));
        } else if (data == null) {
            pending.failure(new TwitterException("Authorize failed, no result."));
        } else if (data.hasExtra(EXTRA_ERROR)) {
            pending.failure(new TwitterException(data.getStringExtra(EXTRA_ERROR)));
        } else if (data.getStringExtra(EXTRA_TOKEN) == null) {
            pending.failure(new TwitterException("Authorize failed, no token."));
        } else {
            TwitterAuthToken authToken = new TwitterAuthToken(data.getStringExtra(EXTRA_TOKEN),
                    data.getStringExtra(EXTRA_TOKEN_SECRET));
            pending.success(new Result<TwitterSession>(new TwitterSession(authToken,
                    data.getLongExtra(EXTRA_USER_ID, 0), data.getStringExtra(EXTRA_USER_NAME))));
        }
    }
}
