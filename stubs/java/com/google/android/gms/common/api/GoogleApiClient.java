// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient), for this
// build and its tests only. connect() answers on the main looper: onConnected when the device's
// AccountManager holds the "com.google" account of that name, else onConnectionFailed with a
// ConnectionResult without resolution. A connected client stays as it is on connect().
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * Unlike Play services, which calls onConnectionSuspended when the connection to the
         * service drops, this stub never calls it.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private String accountName;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        // The stand-in serves Plus whatever APIs and scopes are added.
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final String accountName;
    private volatile Account account;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        this.failedListeners = new ArrayList<>(builder.failedListeners);
        this.accountName = builder.accountName;
    }

    public void connect() {
        if (account != null) {
            return;
        }
        // Unlike Play services, where connect() does nothing while a connection is already
        // pending, each call made before the posted lookup has run posts another lookup, so the
        // callbacks can fire more than once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Account found = null;
                for (Account candidate : AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
                    if (candidate.name.equals(accountName)) {
                        found = candidate;
                    }
                }
                account = found;
                if (found != null) {
                    for (ConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.INVALID_ACCOUNT, null));
                    }
                }
            }
        });
    }

    public void reconnect() {
        account = null;
        connect();
    }

    public Context getContext() {
        return context;
    }

    // The connected account, null while not connected.
    public Account getAccount() {
        return account;
    }
}
