// Stand-in for Google Play services (com.google.android.gms.common.Scopes), for this build and its
// tests only.
package com.google.android.gms.common;

public final class Scopes {

    public static final String PLUS_ME = "https://www.googleapis.com/auth/plus.me";

    private Scopes() {
    }
}
