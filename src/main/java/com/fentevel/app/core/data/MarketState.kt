/*
 * Bundles string-keyed wallets, items and lots into one immutable snapshot, all empty by default.
 */
package com.fentevel.app.core.data

data class MarketState(
    val wallets: Map<String, MarketWallet> = emptyMap(),
    val items: List<MarketItem> = emptyList(),
    val lots: List<MarketLot> = emptyList()
)
