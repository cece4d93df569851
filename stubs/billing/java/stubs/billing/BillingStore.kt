/*
 * STAND-IN for the billing store, which can't be had here. It is not the store's code: it keeps
 * an item catalogue (items.json beside it), purchases, receipts and unfinished purchases in memory.
 * Every purchase is unpaid and stays unfinished unless a test's own call has set BillingStore.paid.
 */
package stubs.billing

import org.json.JSONArray
import org.json.JSONObject

class BillingStore {
    private val catalogue: List<JSONObject> = JSONArray(
        BillingStore::class.java.getResource("items.json")!!.readText()
    ).let { array -> List(array.length()) { array.getJSONObject(it) } }
    private val receipts = mutableListOf<JSONObject>()
    private val unfinished = mutableListOf<JSONObject>()
    private var nextPaymentSeq = 1

    fun items(): List<JSONObject> = catalogue

    /**
     * The receipt of a paid purchase; null when it was not paid, and the purchase stays unfinished.
     */
    @Synchronized
    fun purchase(itemSeq: Long, developerPayload: String?): JSONObject? {
        val item = catalogue.first { it.getLong("itemSeq") == itemSeq }
        val transaction = JSONObject(item.toString())
            .put("paymentSeq", "stub-payment-${nextPaymentSeq++}")
            .put("developerPayload", developerPayload)
        return if (paid) transaction.also { receipts += it } else null.also { unfinished += transaction }
    }

    /**
     * The paid purchases of one product type.
     */
    @Synchronized
    fun receipts(productType: String): List<JSONObject> = receipts.filter { it.getString("productType") == productType }

    /**
     * Checks the unfinished purchases again: paid ones become receipts. Returns (finished, failed);
     * either way none stays unfinished.
     */
    @Synchronized
    fun retry(): Pair<List<JSONObject>, List<JSONObject>> {
        val checked = unfinished.toList()
        unfinished.clear()
        if (!paid) return Pair(emptyList(), checked)
        receipts += checked
        return Pair(checked, emptyList())
    }

    companion object {
        const val CONSUMABLE = "CONSUMABLE"
        const val SUBSCRIPTION = "SUBSCRIPTION"

        /** Whether purchases are paid. Only a test sets it. */
        @Volatile
        @JvmStatic
        var paid = false
    }
}
