/*
 * Static entry point for in-app purchasing that keeps one PurchaseAgent per Activity and routes
 * each call to it. initialize must run first for an Activity: it creates and starts the agent, and
 * buyProduct, fetchStoreProducts and restoreProducts throw IllegalStateException when no agent
 * exists for that Activity. Purchase, birth date and age checks also require a non-empty link auth
 * token from AimingLinkAuth. Age, setting and birth date checks build a fresh helper for each call
 * instead of using the agent. The host forwards onActivityResult and onDestroy so the agent can
 * finish its flows and release resources.
 */
package com.norlanex.link.purchase;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.purchase.agent.AgeAvailabilityChecker;
import com.norlanex.link.purchase.agent.PurchaseAgent;
import com.norlanex.link.purchase.agent.SettingAvailabilityChecker;
import com.norlanex.link.purchase.agent.BirthdateRequester;
import com.norlanex.link.purchase.model.ProductInfo;

import java.util.HashMap;
import java.util.List;

public class AimingLinkPurchase {

  /**
   * Keyed by the Activity instance, so each Activity that calls initialize gets its own agent, and
   * every other agent-based method finds state only for an Activity already passed to initialize.
   */
  private static final HashMap<Activity, PurchaseAgent> sessionsByActivity =
      new HashMap<Activity, PurchaseAgent>();

  /**
   * Failure reasons delivered through BuyListener.onBuyFailure by the agent.
   */
  public enum BuyResult {
    ERROR_NETWORK,
    ERROR_INVALID_RESPONSE,
    ERROR_LINK_USER_NOT_FOUND,
    ERROR_NOT_FOUND,
    ERROR_INCORRECT_RECEIPT,
    ERROR_RETRY_LIMIT_EXCEEDED,
    ERROR_LINK_SERVER_PURCHASE_DISABLED,
    ERROR_GAME_SERVER_DELIVER_FAILED,
    ERROR_EXTERNAL_SERVICE_UNAVAILABLE,
    ERROR_GOOGLE_PURCHASE_FAILURE,
    ERROR_INVALID_PAYLOAD,
    ERROR_CONSUME_FAILURE,
    ERROR_UNKNOWN,
    ERROR_INVENTORY_FAILURE_FOR_RESTORE,
    ERROR_NO_NEED_TO_RESTORE
  }

  /**
   * Values AgeAvailabilityChecker reports; AVAILABLE is sent both for an adult and for a child
   * after the confirmation dialog's onConfirm.
   */
  public enum AvailableResultAge {
    ERROR_NETWORK,
    ERROR_SERVER,
    ERROR_LINKUSER_NOT_FOUND,
    ERROR_UNKNOWN,
    UNAVAILABLE_CHILD_WITHOUT_PARENT,
    UNAVAILABLE_CANCELED,
    AVAILABLE
   }

  /**
   * Values SettingAvailabilityChecker reports; UNAVAILABLE_RESTRICTED_PROFILE is decided on the
   * device before any network request.
   */
  public enum AvailableResultSetting {
    UNAVAILABLE_RESTRICTED_PROFILE,
    ERROR_NETWORK,
    ERROR_SERVER,
    ERROR_UNKNOWN,
    UNAVAILABLE_SERVER_SETTING,
    AVAILABLE
   }

  public enum RequestBirthDateResult {
    ERROR_NETWORK,
    ERROR_SERVER,
    ERROR_UNKNOWN,
    ERROR_NOT_REGISTERED,
    ERROR_LINK_USER_NOT_FOUND
  }

  public interface FetchProductsListener {
    public void onSuccess(List<ProductInfo> productList);

    public void onFailure(String errorMessage);
  }

  /**
   * Callbacks from the PurchaseAgent bound to the Activity; a repeat call to initialize swaps in a
   * new listener.
   */
  public interface BuyListener {
    public void onInitializeFailure(String message);

    public void onInitializeSuccess();

    public void onBuySuccess(String productId, String collectionId, boolean isRestore);

    public void onBuyFailure(BuyResult result, String message);
  }

  public interface AvailableListenerAge {
    public void onResult(AvailableResultAge result);
  }

  public interface AvailableListenerSetting {
    public void onResult(AvailableResultSetting result);
  }

  public interface RequestBirthDateListener {
    public void onSuccess(int year, int month);

    public void onFailure(RequestBirthDateResult result, String message);
  }

  /**
   * Only the first call for an Activity constructs and starts the agent; later calls just replace
   * the listener, so agent.initialize() is not run again and the existing agent's state is kept.
   */
  public static void initialize(Activity activity, BuyListener buyListener) {
    AimingLinkLogger.logMethodName();
    PurchaseAgent agent = sessionsByActivity.get(activity);
    if (agent == null) {
      agent = new PurchaseAgent(activity, buyListener);
      sessionsByActivity.put(activity, agent);
      agent.initialize();
    } else {
      agent.setBuyListener(buyListener);
    }
  }

  /**
   * The token is checked before the agent lookup, so when neither a token nor initialize is
   * present, the token error is the one thrown.
   */
  public static void buyProduct(Activity activity, String productId, String payload)
      throws IllegalStateException {
    AimingLinkLogger.logMethodName();
    if (TextUtils.isEmpty(AimingLinkAuth.getLinkAuthToken(activity))) {
      throw new IllegalStateException(
            "Required LinkAuthToken. You must call requestLinkAuthToken at first.");
    }

    PurchaseAgent agent = sessionsByActivity.get(activity);
    if (agent == null) {
      throw new IllegalStateException(
          "You must call AimingLinkPurchase.initialize() at first.");
    } else {
      agent.startPurchase(productId, payload);
    }
  }

  /**
   * Needs no prior initialize; a new BirthdateRequester is built for each call, so no state is
   * shared between requests.
   */
  public static void requestBirthDate(Activity activity,
      RequestBirthDateListener birthDateListener)
      throws IllegalStateException {
    if (TextUtils.isEmpty(AimingLinkAuth.getLinkAuthToken(activity))) {
      throw new IllegalStateException(
            "Required LinkAuthToken. You must call requestLinkAuthToken at first.");
      }

    BirthdateRequester requester = new BirthdateRequester(activity, birthDateListener);
    requester.requestBirthdate();
  }

  public static void checkAvailableByAge(Activity activity,
      AvailableListenerAge ageListener)
      throws IllegalStateException {
    AimingLinkLogger.logMethodName();
    if (TextUtils.isEmpty(AimingLinkAuth.getLinkAuthToken(activity))) {
      throw new IllegalStateException(
            "Required LinkAuthToken. You must call requestLinkAuthToken at first.");
    }

    AgeAvailabilityChecker checker = new AgeAvailabilityChecker(activity, ageListener);
    checker.checkAvailability();
  }

  /**
   * The only check in this class that does not demand a link auth token before starting.
   */
  public static void checkAvailableBySetting(Activity activity,
      AvailableListenerSetting settingListener) {
    AimingLinkLogger.logMethodName();

    SettingAvailabilityChecker checker =
        new SettingAvailabilityChecker(activity, settingListener);
    checker.checkAvailability();
  }

  public static void fetchStoreProducts(Activity activity,
      List<String> productIds,
      FetchProductsListener fetchProductsListener)
      throws IllegalStateException {
    AimingLinkLogger.logMethodName();
    PurchaseAgent agent = sessionsByActivity.get(activity);
    if (agent == null) {
      throw new IllegalStateException("You must call AimingLinkPurchase.initialize() at first.");
    } else {
      agent.fetchProducts(productIds, fetchProductsListener);
    }
  }

  /**
   * Uses the same agent as buyProduct; it starts an inventory query rather than taking product
   * ids.
   */
  public static void restoreProducts(Activity activity) throws IllegalStateException {
    AimingLinkLogger.logMethodName();
    PurchaseAgent agent = sessionsByActivity.get(activity);
    if (agent == null) {
      throw new IllegalStateException("You must call AimingLinkPurchase.initialize() at first.");
    } else {
      agent.queryInventory();
    }
  }

  /**
   * Does nothing for an Activity that never called initialize; otherwise the agent is disposed.
   */
  public static void onDestroy(Activity activity) {
    AimingLinkLogger.logMethodName();
    PurchaseAgent agent = sessionsByActivity.get(activity);
    if (agent != null) {
      agent.dispose();
    }
  }

  /**
   * Returns false when no agent exists for the Activity, so the host can handle the result itself;
   * otherwise it returns whatever the agent's handleActivityResult returns.
   */
  public static boolean onActivityResult(Activity activity, int requestCode, int resultCode,
      Intent data) {
    AimingLinkLogger.logMethodName();
    PurchaseAgent agent = sessionsByActivity.get(activity);
    if (agent == null) {
      return false;
    }
    return agent.handleActivityResult(requestCode, resultCode, data);
  }
}
