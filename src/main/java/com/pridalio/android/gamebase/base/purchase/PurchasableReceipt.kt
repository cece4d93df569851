package com.pridalio.android.gamebase.base.purchase

/**
 * One purchase of an item.
 */
class PurchasableReceipt(
    val itemSeq: Long,
    val gamebaseProductId: String,
    val price: Double,
    val currency: String,
    val productType: String,
    val paymentSeq: String,
    val developerPayload: String?
)
