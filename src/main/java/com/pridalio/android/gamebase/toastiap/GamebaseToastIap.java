/*
 * Serves the purchase calls from one BillingStore. Catalogue items and receipts come back as JSON
 * objects and are turned into PurchasableItem and PurchasableReceipt through ValueObject.fromJson.
 * Every method answers by calling its callback directly, before it returns, with either data or a
 * GamebaseError under this class's domain. Both purchase entry points look the item up in
 * store.items() and then share purchase for the buy itself.
 */
package com.pridalio.android.gamebase.toastiap;

import android.app.Activity;

import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import stubs.billing.BillingStore;

/**
 * In-app purchases through the billing store, its answers turned into the Purchasable types.
 */
public class GamebaseToastIap {
    private static final String DOMAIN = "com.pridalio.android.gamebase.toastiap.GamebaseToastIap";
    /**
     * 4001 means no catalogue item matched; 4002 means the store returned no receipt.
     */
    private static final int ITEM_NOT_FOUND = 4001;
    private static final int NOT_PAID = 4002;

    private final BillingStore store = new BillingStore();

    public void requestItemListAtIAPConsole(Activity activity, GamebaseDataCallback<List<PurchasableItem>> callback) {
        callback.onCallback(toList(store.items(), PurchasableItem.class), null);
    }

    /**
     * Uses the same catalogue as requestItemListAtIAPConsole, keeping only the items whose
     * isActive is true, in the store's order.
     */
    public void requestItemListPurchasable(Activity activity, GamebaseDataCallback<List<PurchasableItem>> callback) {
        List<PurchasableItem> active = new ArrayList<>();
        for (PurchasableItem item : toList(store.items(), PurchasableItem.class)) {
            if (item.isActive()) {
                active.add(item);
            }
        }
        callback.onCallback(active, null);
    }

    public void requestPurchase(Activity activity, String gamebaseProductId, String developerPayload,
                                GamebaseDataCallback<PurchasableReceipt> callback) {
        // The first matching item is bought. optString gives an empty string for a missing field,
        // so a null gamebaseProductId matches no item and ends in 4001.
        for (JSONObject item : store.items()) {
            if (item.optString("gamebaseProductId").equals(gamebaseProductId)) {
                purchase(item, developerPayload, callback);
                return;
            }
        }
        callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, ITEM_NOT_FOUND,
                "no item with gamebaseProductId " + gamebaseProductId));
    }

    public void requestPurchase(Activity activity, long itemSeq, GamebaseDataCallback<PurchasableReceipt> callback) {
        for (JSONObject item : store.items()) {
            if (item.optLong("itemSeq") == itemSeq) {
                // Buying by itemSeq sends no developer payload; optLong reads a missing itemSeq as
                // 0.
                purchase(item, null, callback);
                return;
            }
        }
        callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, ITEM_NOT_FOUND,
                "no item with itemSeq " + itemSeq));
    }

    public void requestItemListOfNotConsumed(Activity activity, GamebaseDataCallback<List<PurchasableReceipt>> callback) {
        callback.onCallback(toList(store.receipts(BillingStore.CONSUMABLE), PurchasableReceipt.class), null);
    }

    public void requestActivatedPurchases(Activity activity, GamebaseDataCallback<List<PurchasableReceipt>> callback) {
        callback.onCallback(toList(store.receipts(BillingStore.SUBSCRIPTION), PurchasableReceipt.class), null);
    }

    public void requestRetryTransaction(Activity activity, GamebaseDataCallback<PurchasableRetryTransactionResult> callback) {
        Pair<List<JSONObject>, List<JSONObject>> finished = store.retry();
        // The pair's first list becomes successList and its second becomes failList.
        callback.onCallback(new PurchasableRetryTransactionResult(
                toList(finished.getFirst(), PurchasableReceipt.class),
                toList(finished.getSecond(), PurchasableReceipt.class)), null);
    }

    private void purchase(JSONObject item, String developerPayload, GamebaseDataCallback<PurchasableReceipt> callback) {
        // The store gets only the itemSeq and the payload. A null receipt means the item was not
        // paid and yields 4002, naming the product id.
        JSONObject receipt = store.purchase(item.optLong("itemSeq"), developerPayload);
        if (receipt == null) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, NOT_PAID,
                    "the purchase of " + item.optString("gamebaseProductId") + " was not paid"));
            return;
        }
        callback.onCallback(ValueObject.fromJson(receipt.toString(), PurchasableReceipt.class), null);
    }

    /**
     * Converts each object through its JSON text, keeping the order; an empty input gives an empty
     * list.
     */
    private static <T> List<T> toList(List<JSONObject> objects, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (JSONObject object : objects) {
            list.add(ValueObject.fromJson(object.toString(), type));
        }
        return list;
    }
}
