/*
 * Fetches the signed-in link user's birth year and month from the link server and hands the
 * outcome to a listener. requestBirthdate reads the stored link auth token for the activity, makes
 * an asynchronous Retrofit call, and turns each reply or error into one onSuccess or onFailure
 * call on the listener given at construction.
 */
package com.norlanex.link.purchase.agent;

import android.app.Activity;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.AimingLinkPurchase.RequestBirthDateResult;
import com.norlanex.link.purchase.api.PurchaseApiFactory;
import com.norlanex.link.purchase.model.PurchaseBirthdate;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BirthdateRequester {
    
    /**
     * Receives one onSuccess or onFailure call for each requestBirthdate call.
     */
    private final AimingLinkPurchase.RequestBirthDateListener callback;
    /**
     * Used only as the context for reading the link auth token.
     */
    private final Activity activity;

    public BirthdateRequester(Activity activity, AimingLinkPurchase.RequestBirthDateListener listener) {
        this.callback = listener;
        this.activity = activity;
    }

    /**
     * Returns at once; the result arrives later through the listener, and each call sends a new
     * request.
     */
    public void requestBirthdate() {
        String userToken = AimingLinkAuth.getLinkAuthToken(this.activity);
        PurchaseApiFactory.create(AimingLinkGlobal.getInstance().getLinkBaseUrl()).getAgeBirthdate(
                userToken,
                new Callback<PurchaseBirthdate>() {
            // A year or month of zero or less is reported as a server error instead of being
            // passed on; for example year 1990 with month 0 gives ERROR_SERVER with "Invalid year
            // or month".
            public void handleBirthdate(PurchaseBirthdate data, Response response) {
                int year = data.getYear();
                int month = data.getMonth();
                if (year > 0 && month > 0) {
                    callback.onSuccess(year, month);
                } else {
                    callback.onFailure(RequestBirthDateResult.ERROR_SERVER, "Invalid year or month");
                }

            }

            @Override
            public void failure(RetrofitError error) {
                // Network errors map to ERROR_NETWORK; for HTTP errors, 400 means the birthdate is
                // not registered, 404 means the link user is missing, and any other status, such
                // as 500, becomes ERROR_SERVER.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    callback.onFailure(RequestBirthDateResult.ERROR_NETWORK, error.getMessage());
                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                    if (error.getResponse().getStatus() == 400) {
                        callback.onFailure(RequestBirthDateResult.ERROR_NOT_REGISTERED, error.getMessage());
                    } else if (error.getResponse().getStatus() == 404) {
                        callback.onFailure(RequestBirthDateResult.ERROR_LINK_USER_NOT_FOUND, error.getMessage());
                    } else {
                        callback.onFailure(RequestBirthDateResult.ERROR_SERVER, error.getMessage());
                    }
                } else {
                    // the error kind unexpected is either CONVERSION or UNEXPECTED
                    callback.onFailure(RequestBirthDateResult.ERROR_UNKNOWN, error.getMessage());
                }
            }

            @Override
            public void success(PurchaseBirthdate data, Response response) {
                handleBirthdate(data, response);
            }
        });
    }
}
