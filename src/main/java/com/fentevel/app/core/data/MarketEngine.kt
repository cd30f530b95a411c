/*
 * Keeps the market's wallets, items and lots as Compose-observable state and applies every change
 * through a Transaction working on mutable copies. Each change first makes sure the user's wallet
 * exists, then settles expired lots, and only then runs the caller's operation. The result is
 * snapshotted, persisted and published. If any step throws, the copies are dropped and neither
 * persistence nor state sees the change. change is synchronized, so one engine runs transactions
 * one at a time.
 */
package com.fentevel.app.core.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

class MarketEngine(initial: MarketState = MarketState(), private val persist: (MarketState) -> Unit = { _ -> }) {
    var state by mutableStateOf(initial)
        private set

    @Synchronized
    fun change(user: String, now: Long = System.currentTimeMillis(), operation: Transaction.() -> Unit) {
        require(user in listOf("local", "test")) { "Неизвестный локальный участник" }
        // settle runs before the operation, so a lot whose endsAt has passed is closed before any
        // purchase or bid can touch it.
        val transaction = Transaction(state, now).apply { wallet(user); settle(); operation() }
        val updated = transaction.snapshot()
        // Persisting before assigning means a failing persist leaves the published state
        // unchanged.
        persist(updated)
        state = updated
    }

    class Transaction(initial: MarketState, val now: Long) {
        val wallets = initial.wallets.toMutableMap()
        val items = initial.items.toMutableList()
        val lots = initial.lots.toMutableList()

        fun snapshot() = MarketState(wallets.toMap(), items.toList(), lots.toList())

        fun wallet(user: String) = wallets.getOrPut(user) { MarketWallet() }

        private fun credit(user: String, amount: Long) {
            // addExact throws ArithmeticException on Long overflow, which aborts the whole
            // transaction.
            wallet(user).let { wallets[user] = it.copy(balance = Math.addExact(it.balance, amount)) }
        }

        private fun charge(user: String, amount: Long) {
            // Only amounts from 1 to 1,000,000 are accepted, and a balance below the amount is
            // rejected, so charge never drives a balance negative.
            require(amount in 1..1_000_000)
            val current = wallet(user)
            if (current.balance < amount) throw IllegalArgumentException("Недостаточно W")
            wallets[user] = current.copy(balance = current.balance - amount)
        }

        private fun owned(user: String, product: String) = items.any { it.owner == user && it.productId == product }

        fun buy(user: String, productId: String) {
            val p = marketCatalog.first { it.id == productId }
            if (owned(user, p.id)) throw IllegalArgumentException("Предмет уже есть в инвентаре")
            charge(user, p.price)
            items.add(MarketItem(UUID.randomUUID().toString(), p.id, user))
        }

        fun equip(user: String, itemId: String) {
            val item = items.first { it.id == itemId }
            if (item.owner != user || item.listing != null) throw IllegalArgumentException("Предмет недоступен")
            val type = marketCatalog.first { it.id == item.productId }.type
            // Toggles within one item type. Every same-type item of the user ends up unequipped
            // except the chosen one, whose flag flips, so choosing an already equipped item leaves
            // none of that type equipped.
            items.replaceAll {
                if (it.owner == user && marketCatalog.first { p -> p.id == it.productId }.type == type)
                    it.copy(equipped = it.id == item.id && !item.equipped) else it
            }
        }

        fun list(user: String, itemId: String, price: Long, auction: Boolean) {
            require(price in 1..1_000_000) { "Цена от 1 до 1 000 000 W" }
            val item = items.firstOrNull { it.id == itemId } ?: error("Предмет не найден")
            if (item.owner != user || item.listing != null) throw IllegalArgumentException("Предмет недоступен")
            val id = UUID.randomUUID().toString()
            // A non-null listing locks the item against equip, relisting and cancel checks, and
            // listing always unequips it.
            items[items.indexOf(item)] = item.copy(equipped = false, listing = id)
            // The lot ends 24 hours (86,400,000 ms) after the transaction time.
            lots.add(MarketLot(id, item.id, user, price, auction, now + 24L * 60L * 60_000L))
        }

        fun cancel(user: String, lotId: String) {
            val lot = lots.firstOrNull { it.id == lotId } ?: error("Лот не найден")
            if (lot.status != "open" || lot.seller != user || lot.bidder != null) throw IllegalArgumentException("Лот со ставками нельзя отменить")
            lots[lots.indexOf(lot)] = lot.copy(status = "cancelled")
            items.replaceAll { if (it.id == lot.inventoryId) it.copy(listing = null) else it }
        }

        fun purchase(user: String, lotId: String) {
            val lot = lots.firstOrNull { it.id == lotId } ?: error("Лот не найден")
            if (lot.status != "open" || lot.auction || lot.seller == user)
                throw IllegalArgumentException("Лот недоступен")
            val itemIndex = items.indexOfFirst { it.id == lot.inventoryId }
            val item = items[itemIndex]
            // The item must still carry this lot's id, and the buyer must not already own the same
            // product.
            if (item.listing != lot.id || owned(user, item.productId))
                throw IllegalArgumentException("Предмет уже есть или недоступен")
            charge(user, lot.price)
            credit(lot.seller, lot.price)
            items[itemIndex] = item.copy(owner = user, equipped = false, listing = null)
            lots[lots.indexOf(lot)] = lot.copy(status = "sold")
        }

        fun bid(user: String, lotId: String, amount: Long) {
            val lot = lots.firstOrNull { it.id == lotId } ?: error("Лот не найден")
            if (lot.status != "open" || !lot.auction || lot.seller == user) throw IllegalArgumentException("Аукцион недоступен")
            val item = items.first { it.id == lot.inventoryId }
            if (owned(user, item.productId)) throw IllegalArgumentException("Этот предмет уже есть")
            // The first bid must reach the asking price, and later bids must beat the current bid
            // by 10. With price 50 and a current bid of 50, the next bid must be at least 60.
            val minimum = if (lot.bid == 0L) lot.price else lot.bid + 10
            if (amount < minimum) throw IllegalArgumentException("Ставка должна быть выше")
            // The previous bidder's escrowed amount is refunded before the new bidder is charged;
            // the bid amount stays held on the lot.
            lot.bidder?.let { credit(it, lot.bid) }
            charge(user, amount)
            lots[lots.indexOf(lot)] = lot.copy(bidder = user, bid = amount)
        }

        fun settle() {
            // Iterates over a copied index list and writes lots back by index, replacing entries
            // in place.
            lots.indices.toList().forEach { index ->
                val lot = lots[index]
                if (lot.status != "open" || lot.endsAt > now) return@forEach
                val itemIndex = items.indexOfFirst { it.id == lot.inventoryId }
                val item = items[itemIndex]
                val buyer = lot.bidder
                // A bidder wins unless they meanwhile own the product. Otherwise the bid is
                // refunded, the item stays with the seller and the lot expires, as it also does
                // with no bidder.
                val success = buyer != null && !owned(buyer, item.productId)
                if (success) credit(lot.seller, lot.bid) else if (buyer != null) credit(buyer, lot.bid)
                val newOwner = if (success) buyer!! else item.owner
                items[itemIndex] = item.copy(owner = newOwner, equipped = false, listing = null)
                lots[index] = lot.copy(status = if (success) "sold" else "expired")
            }
        }

        fun reward(user: String) {
            val w = wallet(user)
            // lastReward 0 means never claimed; otherwise 24 hours must pass between claims.
            if (w.lastReward != 0L && now - w.lastReward < 24L * 60L * 60_000L)
                throw IllegalArgumentException("Бонус уже получен за последние 24 часа")
            wallets[user] = w.copy(lastReward = now)
            credit(user, 100)
        }
    }
}
