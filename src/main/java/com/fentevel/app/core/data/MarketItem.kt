/*
 * Inventory entry; listing holds the id of its open lot.
 */
package com.fentevel.app.core.data

data class MarketItem(val id: String, val productId: String, val owner: String, val equipped: Boolean = false, val listing: String? = null)
