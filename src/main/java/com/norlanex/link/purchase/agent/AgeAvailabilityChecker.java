/*
 * Decides whether the signed-in user may buy, based on age, using the link server and dialogs.
 * checkAvailability asks the server for the stored child status; a 400 reply opens a birth year
 * and month dialog whose choice is posted to the server. On either path, a child answer leads to a
 * red confirmation dialog, and an adult answer reports AVAILABLE. The result reaches the
 * AvailableListenerAge given at construction from a network or dialog callback, so it arrives
 * asynchronously.
 */
package com.norlanex.link.purchase.agent;

import android.app.Activity;
import android.graphics.Color;

import com.norlanex.link.R;
import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.DialogHelper;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableListenerAge;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableResultAge;
import com.norlanex.link.purchase.api.PurchaseApiFactory;
import com.norlanex.link.purchase.model.PurchaseAge;
import com.norlanex.link.purchase.model.PurchaseAgesRequestBody;
import com.norlanex.link.purchase.ui.BirthDialogFragment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Holds only the listener and the Activity, which supplies strings, the fragment manager and the
 * auth token for the posted birth date.
 */
public class AgeAvailabilityChecker {
  private final AvailableListenerAge ageListener;
  private final Activity activity;

  public AgeAvailabilityChecker(Activity activity, AvailableListenerAge ageListener) {
    this.activity = activity;
    this.ageListener = ageListener;
  }

  /**
   * Stores the new dialog in the static BirthDialogFragment.instance before configuring and
   * showing it, so that field refers to the last dialog opened by any checker.
   */
  private void showAgeInputDialog() {
    BirthDialogFragment.instance = new BirthDialogFragment();

    final BirthDialogFragment.BirthDialogListener birthDialogListener =
        new BirthDialogFragment.BirthDialogListener() {

      @Override
      public void onBirthSelected(int year, int month) {
        // A year of 0 is treated as the user cancelling, so no request is sent and
        // UNAVAILABLE_CANCELED is reported.
        if (0 == year) {

          ageListener.onResult(AvailableResultAge.UNAVAILABLE_CANCELED);
        } else {

          // The chosen year and month are sent with the token from AimingLinkAuth; the reply goes
          // through the same child or adult handling as checkAvailability.
          PurchaseApiFactory
          .create(AimingLinkGlobal.getInstance().getLinkBaseUrl())
          .postPurchaseAges(new PurchaseAgesRequestBody(
              AimingLinkAuth.getLinkAuthToken(activity),
              year,
              month),
              new Callback() {
            @Override
            public void success(Object t, Response response) {
              handleAge((PurchaseAge)t, response);
            }
            @Override
            public void failure(RetrofitError error) {
              if (error.getKind() == RetrofitError.Kind.NETWORK) {
                ageListener.onResult(AvailableResultAge.ERROR_NETWORK);
              } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                int status = error.getResponse().getStatus();
                // Here 400 maps to ERROR_SERVER, unlike checkAvailability where 400 opens this
                // dialog, so a rejected birth date does not loop back into the dialog.
                if (status == 400) {
                  ageListener.onResult(AvailableResultAge.ERROR_SERVER);
                } else if (status == 404) {
                  ageListener.onResult(AvailableResultAge.ERROR_LINKUSER_NOT_FOUND);
                }
              } else {
                ageListener.onResult(AvailableResultAge.ERROR_UNKNOWN);
              }
            }
            private void handleAge(PurchaseAge response, Response succResponse) {
              if (response.isChild()) {

                showChildConfirmDialog();
              } else {
                ageListener.onResult(AvailableResultAge.AVAILABLE);
              }
            }
          });
        }
      }
    };

    BirthDialogFragment.instance.setListener(birthDialogListener);
    // Passes a null target fragment with request code 1236; the choice comes back through the
    // listener set above.
    BirthDialogFragment.instance.setTargetFragment(null, 1236);
    BirthDialogFragment.instance.show(activity.getFragmentManager(), "dialog");
  }

  /**
   * Shown only after the server reports a child. onConfirm reports AVAILABLE at once, while
   * onCancel first shows an explanatory alert and reports UNAVAILABLE_CHILD_WITHOUT_PARENT only
   * after that alert is closed.
   */
  private void showChildConfirmDialog() {
    String itemName = AimingLinkGlobal.getInstance().getItemDisplayName();
    String msg = activity.getString(R.string.linklib_age_confirm_message, itemName);

    DialogHelper.showColoredConfirmDialog(
        activity,
        R.string.linklib_age_confirm_title,
        msg,
        R.string.linklib_yes,
        R.string.linklib_no,
        new DialogHelper.DialogCallback() {
          @Override
          public void onCancel() {
            // itemName is captured from the enclosing method, so both messages use the item
            // display name read when the dialog was created.
            String msg = activity.getString(R.string.linklib_age_can_not_purchase, itemName);
            String title = activity.getString(R.string.linklib_age_confirm_title);
            DialogHelper.showAlertDialogWithCallback(activity, title, msg,
                new DialogHelper.AlertCallback() {
              @Override
              public void onClosed() {

                ageListener.onResult(AvailableResultAge.UNAVAILABLE_CHILD_WITHOUT_PARENT);
              }
            });
          }

          @Override
          public void onConfirm() {
            ageListener.onResult(AvailableResultAge.AVAILABLE);
          }
        }, Color.RED);
  }

  /**
   * Starts the flow with a GET using the token held by AimingLinkGlobal; only a 400 reply moves on
   * to the birth dialog, while network, 404 and non-HTTP errors end with an error result.
   */
  public void checkAvailability() {
    PurchaseApiFactory.create(AimingLinkGlobal.getInstance().getLinkBaseUrl())
      .getPurchaseAgesChild(AimingLinkGlobal.getInstance().getLinkAuthToken(),
               new Callback() {
                 @Override
                 public void success(Object t, Response response) {
                   handleAge((PurchaseAge)t, response);
                 }
                 @Override
                 public void failure(RetrofitError error) {
                   if (error.getKind() == RetrofitError.Kind.NETWORK) {
                     ageListener.onResult(AvailableResultAge.ERROR_NETWORK);
                   } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                     int status = error.getResponse().getStatus();
                     if (status == 400) {
                       // No age registered yet: ask the user for a birth date
                       showAgeInputDialog();
                     } else if (status == 404) {
                       ageListener.onResult(AvailableResultAge.ERROR_LINKUSER_NOT_FOUND);
                     }
                   } else {
                     ageListener.onResult(AvailableResultAge.ERROR_UNKNOWN);
                   }
                 }
                 // An adult result reports AVAILABLE directly; a child result leaves the outcome
                 // to the confirmation dialog.
                 private void handleAge(PurchaseAge response, Response succResponse) {
                   if (response.isChild()) {

                     showChildConfirmDialog();
                   } else {
                     ageListener.onResult(AvailableResultAge.AVAILABLE);
                   }
                 }
               });
  }
}
