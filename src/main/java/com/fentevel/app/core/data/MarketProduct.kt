/*
 * Plain immutable value pairing a product's identifier, type and name with its price.
 */
package com.fentevel.app.core.data

data class MarketProduct(val id: String, val type: String, val name: String, val price: Long)
