/*
 * Drives the purchase API against the catalogue and purchases that BillingStore keeps, with its
 * static paid flag deciding whether a purchase is paid. Each test initializes first, and the
 * @After clears paid so one test's payment does not carry over to the next. The two buy overloads
 * purchase by product ID or by item sequence, and both return what the callback got.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.toastiap.ToastIapNullChecker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.billing.BillingStore

class PurchaseTest : GamebaseTestBase() {
    @Before
    fun initializeGamebase() = initialize()

    @After
    fun unpaid() {
        // paid is static, so it is shared by every test in the JVM; without this reset, later
        // tests would see paid purchases.
        BillingStore.paid = false
    }

    private fun buy(productId: String, payload: String?) =
        awaitData<PurchasableReceipt> { Gamebase.Purchase.requestPurchase(activity, productId, payload, it) }

    private fun buy(itemSeq: Long) = awaitData<PurchasableReceipt> { Gamebase.Purchase.requestPurchase(activity, itemSeq, it) }

    @Test
    fun itemListsGiveTheCatalogueAndItsActiveItems() {
        val console = awaitData<List<PurchasableItem>> { Gamebase.Purchase.requestItemListAtIAPConsole(activity, it) }.data!!
        // The console list gives every catalogue item in order, while the purchasable list drops
        // 1002, so only the purchasable items remain.
        assertEquals(listOf(1001L, 1002L, 2001L), console.map { it.itemSeq })
        assertEquals("gem_100", console[0].gamebaseProductId)
        assertEquals(0.99, console[0].price, 0.0)
        assertEquals("USD", console[0].currency)

        val purchasable = awaitData<List<PurchasableItem>> { Gamebase.Purchase.requestItemListPurchasable(activity, it) }.data!!
        assertEquals(listOf("gem_100", "vip_month"), purchasable.map { it.gamebaseProductId })
    }

    @Test
    fun purchasesAreUnpaidUntilATestPaysThenGiveReceipts() {
        // While paid is false, each purchase fails with 4002 and stays unfinished in BillingStore.
        assertEquals(4002, buy("gem_100", "payload-1").error!!.code)
        assertEquals(4002, buy(2001L).error!!.code)

        BillingStore.paid = true
        val byProductId = buy("gem_100", "payload-1").data!!
        assertEquals(1001L, byProductId.itemSeq)
        assertEquals("gem_100", byProductId.gamebaseProductId)
        assertEquals(0.99, byProductId.price, 0.0)
        assertEquals("USD", byProductId.currency)
        assertEquals("payload-1", byProductId.developerPayload)
        assertEquals("vip_month", buy(2001L).data!!.gamebaseProductId)

        // An unknown product ID or item sequence gives 4001.
        assertEquals(4001, buy("no_such_item", null).error!!.code)
        assertEquals(4001, buy(9999L).error!!.code)
    }

    @Test
    fun paidConsumablesAreNotConsumedAndPaidSubscriptionsActivated() {
        BillingStore.paid = true
        val gems = buy("gem_100", null).data!!
        val vip = buy("vip_month", null).data!!

        val notConsumed = awaitData<List<PurchasableReceipt>> { Gamebase.Purchase.requestItemListOfNotConsumed(activity, it) }.data!!
        val activated = awaitData<List<PurchasableReceipt>> { Gamebase.Purchase.requestActivatedPurchases(activity, it) }.data!!

        // A paid consumable shows up as not consumed and a paid subscription as activated, and
        // each list holds only its own payment.
        assertEquals(listOf(gems.paymentSeq), notConsumed.map { it.paymentSeq })
        assertEquals(listOf(vip.paymentSeq), activated.map { it.paymentSeq })
    }

    @Test
    fun retryFinishesTheUnfinishedPurchases() {
        // With nothing unfinished, the retry returns two empty lists.
        val none = awaitData { Gamebase.Purchase.requestRetryTransaction(activity, it) }.data!!
        assertTrue(none.successList.isEmpty() && none.failList.isEmpty())

        // The retry while still unpaid moves this purchase to failList and clears it from the
        // unfinished purchases, so it is not tried again later.
        buy("gem_100", "unpaid")
        val stillUnpaid = awaitData { Gamebase.Purchase.requestRetryTransaction(activity, it) }.data!!
        assertEquals(listOf("unpaid"), stillUnpaid.failList.map { it.developerPayload })

        buy("gem_100", "paid-later")
        // Paying after the purchase lets the next retry finish it; only paid-later comes back,
        // because the earlier purchase was dropped by the previous retry.
        BillingStore.paid = true
        val retried = awaitData { Gamebase.Purchase.requestRetryTransaction(activity, it) }.data!!
        assertEquals(listOf("paid-later"), retried.successList.map { it.developerPayload })
        assertTrue(retried.failList.isEmpty())
        val notConsumed = awaitData<List<PurchasableReceipt>> { Gamebase.Purchase.requestItemListOfNotConsumed(activity, it) }.data!!
        assertEquals(listOf("paid-later"), notConsumed.map { it.developerPayload })
    }

    @Test
    fun theCheckerRefusesBadArguments() {
        // Called with a null callback; the test only needs this to return without throwing.
        Gamebase.Purchase.requestItemListPurchasable(activity, null)
        // A null activity, an empty product ID and item sequence 0 each give code 3, while a null
        // first argument to ToastIapNullChecker gives code 1.
        assertEquals(3, awaitData<List<PurchasableItem>> { Gamebase.Purchase.requestItemListAtIAPConsole(null, it) }.error!!.code)
        assertEquals(3, buy("", null).error!!.code)
        assertEquals(3, buy(0L).error!!.code)
        assertEquals(1, awaitData<List<PurchasableReceipt>> { ToastIapNullChecker.requestActivatedPurchases(null, activity, it) }.error!!.code)
    }
}
