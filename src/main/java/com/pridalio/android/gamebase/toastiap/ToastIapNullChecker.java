/*
 * Guards each in-app purchase request by checking its inputs before calling the matching method on
 * GamebaseToastIap. Every method checks the callback first, then the activity, then any
 * request-specific argument, and checks the toastIap instance last. A null callback is only
 * logged, since there is nothing to report to; every other failure is passed to the callback with
 * null data and the method returns without calling toastIap. Argument failures use code 3 with a
 * message naming the underlying request, while a missing toastIap uses code 1 from newError with
 * no extra message.
 */
package com.pridalio.android.gamebase.toastiap;

import android.app.Activity;

import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult;
import com.pridalio.android.gamebase.base.util.StringUtil;

import java.util.List;

public class ToastIapNullChecker {

    /**
     * Fetches the purchasable item list once the callback, activity and toastIap have passed their
     * checks.
     */
    public static void requestPurchasableItems(GamebaseToastIap toastIap,
                                               Activity activity,
                                               GamebaseDataCallback<List<PurchasableItem>> callback) {
        // The callback is required here, unlike the terms checks: with no callback the request is
        // abandoned after a log line, because no error can be delivered.
        if (callback == null) {
            Logger.w("GamebaseToastIapNullChecker", "requestItemListPurchasable() failed : callback is null");
            return;
        }

        if (activity == null) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    3,
                    "requestItemListPurchasable() failed : activity is null"));
            return;
        }

        // The instance is checked after the arguments, so a caller passing both a null activity
        // and a null toastIap is told about the activity.
        if (toastIap == null) {
            callback.onCallback(null, GamebaseError.newError(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    1));
            return;
        }

        // The caller's callback is passed straight through; it is known to be non-null at this
        // point.
        toastIap.requestItemListPurchasable(activity, callback);
    }

    /**
     * Same order of checks as requestPurchasableItems, but for the item list kept in the IAP
     * console.
     */
    public static void requestConsoleItems(GamebaseToastIap toastIap,
                                           Activity activity,
                                           GamebaseDataCallback<List<PurchasableItem>> callback) {
        if (callback == null) {
            Logger.w("GamebaseToastIapNullChecker", "requestItemListAtIAPConsole() failed : callback is null");
            return;
        }

        if (activity == null) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    3,
                    "requestItemListAtIAPConsole() failed : activity is null"));
            return;
        }

        if (toastIap == null) {
            callback.onCallback(null, GamebaseError.newError(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    1));
            return;
        }

        toastIap.requestItemListAtIAPConsole(activity, callback);
    }

    /**
     * Only the product id is validated; developerPayload is passed through as given, so it may be
     * null or empty.
     */
    public static void requestPurchaseByProductId(GamebaseToastIap toastIap,
                                                  Activity activity,
                                                  String gamebaseProductId,
                                                  String developerPayload,
                                                  GamebaseDataCallback<PurchasableReceipt> callback) {
        if (callback == null) {
            Logger.w("GamebaseToastIapNullChecker", "requestPurchase() failed : callback is null");
            return;
        }

        if (activity == null) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    3,
                    "requestPurchase() failed : activity is null"));
            return;
        }

        // Both null and "" are rejected, so an empty product id never reaches the purchase call.
        if (StringUtil.isNullOrEmpty(gamebaseProductId)) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    3,
                    "requestPurchase() failed : gamebaseProductId is empty"));
            return;
        }

        // As in the other methods, this comes after every argument check, so argument errors are
        // reported first.
        if (toastIap == null) {
            callback.onCallback(null, GamebaseError.newError(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    1));
            return;
        }

        // Calls the overload that takes a product id and payload; requestPurchaseBySeq uses the
        // other overload.
        toastIap.requestPurchase(activity, gamebaseProductId, developerPayload, callback);
    }

    /**
     * Its log and error messages use the same "requestPurchase()" text as
     * requestPurchaseByProductId, so the message alone does not show which of the two failed.
     */
    public static void requestPurchaseBySeq(GamebaseToastIap toastIap,
                                            Activity activity,
                                            long itemSeq,
                                            GamebaseDataCallback<PurchasableReceipt> callback) {
        if (callback == null) {
            Logger.w("GamebaseToastIapNullChecker", "requestPurchase() failed : callback is null");
            return;
        }

        if (activity == null) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    3,
                    "requestPurchase() failed : activity is null"));
            return;
        }

        // Sequences start at 1 here: 0 and any negative value fail, for example itemSeq 0 is
        // rejected and 1 goes on to the toastIap check.
        if (itemSeq < 1) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    3,
                    "requestPurchase() failed : itemSeq < 1"));
            return;
        }

        if (toastIap == null) {
            callback.onCallback(null, GamebaseError.newError(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    1));
            return;
        }

        // Reaches toastIap only with a valid activity and an itemSeq of at least 1.
        toastIap.requestPurchase(activity, itemSeq, callback);
    }

    /**
     * Lists purchases not yet consumed, after the usual callback, activity and toastIap checks,
     * with no extra arguments to validate.
     */
    public static void requestNotConsumedItems(GamebaseToastIap toastIap,
                                               Activity activity,
                                               GamebaseDataCallback<List<PurchasableReceipt>> callback) {
        if (callback == null) {
            Logger.w("GamebaseToastIapNullChecker", "requestItemListOfNotConsumed() failed : callback is null");
            return;
        }

        if (activity == null) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    3,
                    "requestItemListOfNotConsumed() failed : activity is null"));
            return;
        }

        if (toastIap == null) {
            callback.onCallback(null, GamebaseError.newError(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    1));
            return;
        }

        toastIap.requestItemListOfNotConsumed(activity, callback);
    }

    /**
     * Same guard sequence with no request-specific argument; only the request it passes to
     * toastIap differs.
     */
    public static void requestActivatedPurchases(GamebaseToastIap toastIap,
                                                 Activity activity,
                                                 GamebaseDataCallback<List<PurchasableReceipt>> callback) {
        if (callback == null) {
            Logger.w("GamebaseToastIapNullChecker", "requestActivatedPurchases() failed : callback is null");
            return;
        }

        if (activity == null) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    3,
                    "requestActivatedPurchases() failed : activity is null"));
            return;
        }

        if (toastIap == null) {
            callback.onCallback(null, GamebaseError.newError(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    1));
            return;
        }

        toastIap.requestActivatedPurchases(activity, callback);
    }

    /**
     * Retries pending transactions through toastIap after the same three checks as the list
     * requests.
     */
    public static void requestRetryTransaction(GamebaseToastIap toastIap,
                                               Activity activity,
                                               GamebaseDataCallback<PurchasableRetryTransactionResult> callback) {
        if (callback == null) {
            Logger.w("GamebaseToastIapNullChecker", "requestRetryTransaction() failed : callback is null");
            return;
        }

        if (activity == null) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    3,
                    "requestRetryTransaction() failed : activity is null"));
            return;
        }

        if (toastIap == null) {
            callback.onCallback(null, GamebaseError.newError(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIapNullChecker",
                    1));
            return;
        }

        // The result type differs from the other requests, but the callback is still passed
        // through unchanged.
        toastIap.requestRetryTransaction(activity, callback);
    }
}
