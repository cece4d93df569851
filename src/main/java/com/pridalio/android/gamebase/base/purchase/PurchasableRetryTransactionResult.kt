package com.pridalio.android.gamebase.base.purchase

/**
 * The unfinished purchases that a retry finished, and those it could not.
 */
class PurchasableRetryTransactionResult(
    val successList: List<PurchasableReceipt>,
    val failList: List<PurchasableReceipt>
)
