package com.pridalio.android.gamebase.base.purchase

/**
 * An item of the store's catalogue.
 */
class PurchasableItem(
    val itemSeq: Long,
    val gamebaseProductId: String,
    val itemName: String?,
    val price: Double,
    val currency: String,
    val productType: String,
    val isActive: Boolean
)
