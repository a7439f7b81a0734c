// Stand-in for Google Play services (com.google.android.gms.auth.GoogleAuthUtil), for this build and
// its tests only. Tokens are those that the device's AccountManager holds for the "com.google"
// account and the scope. A scope that the account's "consent" user data names still waits for the
// user's consent: getToken throws UserRecoverableAuthException with a consent screen's intent.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        if (scope.equals(AccountManager.get(context).getUserData(account, "consent"))) {
            throw new UserRecoverableAuthException("Needs consent for " + scope,
                    new Intent("com.google.android.gms.auth.CONSENT").putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
        }
        String token = AccountManager.get(context).peekAuthToken(account, scope);
        if (token == null) {
            throw new GoogleAuthException("No token for " + scope);
        }
        return token;
    }

    public static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
