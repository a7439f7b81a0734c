// Stand-in for Google Play services (com.google.android.gms.auth.GoogleAuthException), for this
// build and its tests only.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
