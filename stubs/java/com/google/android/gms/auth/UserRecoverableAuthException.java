// Stand-in for Google Play services (com.google.android.gms.auth.UserRecoverableAuthException), for
// this build and its tests only. It carries the screen on which the user can recover.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
