// Stand-in for Google Play services (com.google.android.gms.plus.Plus), for this build and its
// tests only. The current person is the connected account, with the id and name that the device's
// AccountManager keeps as that account's user data "id" and "name".
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = new People();
    public static final Accounts AccountApi = new Accounts();

    private Plus() {
    }

    public static final class People {
        private People() {
        }

        public Person getCurrentPerson(GoogleApiClient client) {
            Account account = connectedAccount(client);
            AccountManager manager = AccountManager.get(client.getContext());
            final String id = manager.getUserData(account, "id");
            final String name = manager.getUserData(account, "name");
            // Always returns a person here, with null fields when the user data is missing, while
            // Play services' getCurrentPerson can return null, for example after a network error
            // while connecting.
            return new Person() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getDisplayName() {
                    return name;
                }
            };
        }
    }

    public static final class Accounts {
        private Accounts() {
        }

        public String getAccountName(GoogleApiClient client) {
            return connectedAccount(client).name;
        }
    }

    private static Account connectedAccount(GoogleApiClient client) {
        Account account = client.getAccount();
        if (account == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return account;
    }
}
