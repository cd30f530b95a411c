/*
 * Holds one market listing, fixed-price or auction, starting open with zero bid and no bidder.
 */
package com.fentevel.app.core.data

data class MarketLot(
    val id: String,
    val inventoryId: String,
    val seller: String,
    val price: Long,
    val auction: Boolean,
    val endsAt: Long,
    val status: String = "open",
    val bidder: String? = null,
    val bid: Long = 0
)
