/*
 * Decides whether purchasing is allowed, based on the device profile and a server setting. On API
 * level 18 and above, checkAvailability first reads the user restriction that blocks account
 * changes and reports a restricted profile at once when it is set; otherwise it asks the link
 * server for the purchase status. Each call gives the listener one result: AVAILABLE or
 * UNAVAILABLE_SERVER_SETTING from the status flag, or an error mapped from the request failure.
 */
package com.norlanex.link.purchase.agent;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableListenerSetting;
import com.norlanex.link.purchase.AimingLinkPurchase.AvailableResultSetting;
import com.norlanex.link.purchase.api.PurchaseApiFactory;
import com.norlanex.link.purchase.model.PurchaseStatus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingAvailabilityChecker {
  private final AvailableListenerSetting settingListener;
  private final Activity activity;

  public SettingAvailabilityChecker(Activity activity, AvailableListenerSetting settingListener) {
    this.activity = activity;
    this.settingListener = settingListener;
  }

  /**
   * Unlike the age checks, the status request carries no auth token.
   */
  private void fetchPurchaseStatus() {
    PurchaseApiFactory
    .create(AimingLinkGlobal.getInstance().getLinkBaseUrl())
    .getPurchaseStatus(new Callback() {
      @Override
      public void success(Object t, Response response) {
        handleStatus((PurchaseStatus)t, response);
      }

      @Override
      public void failure(RetrofitError error) {
        // Starts at ERROR_UNKNOWN so that error kinds other than NETWORK and HTTP, such as a
        // conversion failure, still yield a result; every HTTP status maps to ERROR_SERVER.
        AvailableResultSetting result = AvailableResultSetting.ERROR_UNKNOWN;
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
          result = AvailableResultSetting.ERROR_NETWORK;
        } else if (error.getKind() == RetrofitError.Kind.HTTP) {
          result = AvailableResultSetting.ERROR_SERVER;
        }
        settingListener.onResult(result);
      }

      private void handleStatus(PurchaseStatus response, Response succResponse) {
        if (response.isEnabled()) {
          settingListener.onResult(AvailableResultSetting.AVAILABLE);
        } else {
          settingListener.onResult(AvailableResultSetting.UNAVAILABLE_SERVER_SETTING);
        }
      }
    });
  }

  public void checkAvailability() {
    // getUserRestrictions needs API 18, so older devices skip the profile test and go straight to
    // the server check.
    if (Build.VERSION.SDK_INT >= 18) {
      AimingLinkLogger.info("LinkLib", "Check Restricted Profile (API Level >= 18)");
      UserManager um = (UserManager)activity.getSystemService(Context.USER_SERVICE);

      @SuppressWarnings("deprecation")
      Bundle restrictions = um.getUserRestrictions();
      // A missing key defaults to false, so a profile without this restriction counts as
      // unrestricted.
      boolean isRestrictedProfile = restrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
      if (isRestrictedProfile) {
        AimingLinkLogger.info("LinkLib", "RestrictedProfile");
        settingListener.onResult(AvailableResultSetting.UNAVAILABLE_RESTRICTED_PROFILE);
        // Returning here means a restricted profile never reaches the server request.
        return;
      } else {
        AimingLinkLogger.info("LinkLib", "Non RestrictedProfile");
      }
    }

    fetchPurchaseStatus();
  }
}
