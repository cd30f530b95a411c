/*
 * Drives the market screen from the profile through a daily bonus, purchases, equipping, and
 * listing and cancelling a sale. It also checks that an open lot is settled once 24 hours have
 * passed. Balances are read straight from the engine's "local" wallet and compared with the
 * on-screen "Баланс" text, so the UI and the engine state must agree after every tap.
 */
package com.fentevel.app.profile

import androidx.compose.ui.test.onNodeWithText
import com.fentevel.app.ScreenTest
import com.fentevel.app.core.data.LocalMarket
import com.fentevel.app.core.data.marketCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 12, job 2: the local market, opened from the profile. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class MarketTest : ScreenTest() {
    /**
     * Uses getValue, so the test fails at once if the engine holds no "local" wallet.
     */
    private fun balance() = LocalMarket.engine.state.wallets.getValue("local").balance

    /**
     * Lists the row named "Медь" for sale with 50 typed in, so both lots below start the same way.
     */
    private fun sellCopper() {
        tapRow("Продать", "Медь")
        type(null, "50")
        click("Выставить")
    }

    @Test
    fun bonusBuyEquipSellCancelAndSettle() {
        show("profile")
        click("Магазин и кейсы")
        assertEquals("market", route)
        val start = balance()
        compose.onNodeWithText("Баланс: $start W").assertExists()

        click("Ежедневный бонус +100 W")
        compose.onNodeWithText("Баланс: ${start + 100} W").assertExists()
        click("Ежедневный бонус +100 W")
        // A second claim is refused, so the balance stays at start + 100.
        compose.onNodeWithText("Бонус уже получен за последние 24 часа").assertExists()

        tapRow("Купить", "Сторона B")
        // Going from start + 100 to start + 10 means the title cost 90 W.
        compose.onNodeWithText("Баланс: ${start + 10} W").assertExists()
        // The frames take all but the last few W, so the next item is refused.
        LocalMarket.engine.change("local") { marketCatalog.filter { it.type == "frame" }.forEach { buy("local", it.id) } }
        tapRow("Купить", "Искра")
        compose.onNodeWithText("Недостаточно W").assertExists()
        // The frames together took 970 W, leaving start + 10 - 970, which is too little for
        // "Искра".
        assertEquals(start + 10 - 970, balance())

        tapRow("Надеть", "Сторона B")
        assertEquals("Сторона B", LocalMarket.equipped("title")?.name)
        sellCopper()
        click("Снять с продажи")
        // Cancelling marks the newest lot rather than removing it.
        assertEquals("cancelled", LocalMarket.engine.state.lots.last().status)

        // A lot still open after its 24 hours is settled by the next market operation.
        sellCopper()
        // Passing a clock 25 hours ahead puts the open lot past its 24-hour window, and the empty
        // block still runs the settlement.
        LocalMarket.engine.change("local", System.currentTimeMillis() + 25L * 3_600_000) {}
        assertEquals("expired", LocalMarket.engine.state.lots.last().status)
        // Once the lot expires, the copper item is no longer listed.
        assertNull(LocalMarket.engine.state.items.first { it.productId == "frame-copper" }.listing)

        tap("Назад")
        assertEquals("profile", route)
        waitFor("СТОРОНА B") // the equipped title on the profile
    }
}
