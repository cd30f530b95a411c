/*
 * Wallet value whose balance starts at 1000 and last reward at zero.
 */
package com.fentevel.app.core.data

data class MarketWallet(
    val balance: Long = 1000,
    val lastReward: Long = 0
)
