package com.fentevel.app.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.fentevel.app.core.data.LocalMarket
import com.fentevel.app.core.data.marketCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class MarketTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun balance() = LocalMarket.engine.state.wallets.getValue("local").balance

    private fun sellCopper() {
        rule.tap("Продать", "Медь")
        rule.onNode(hasSetTextAction()).performTextInput("50")
        rule.click("Выставить")
    }

    @Test
    fun market() {
        rule.launchSignedIn().second.use {
            rule.clickIcon("Профиль")
            rule.click("Магазин и кейсы")
            val start = balance()
            rule.onNodeWithText("Баланс: $start W").assertExists()

            rule.click("Ежедневный бонус +100 W")
            rule.onNodeWithText("Баланс: ${start + 100} W").assertExists()
            rule.click("Ежедневный бонус +100 W")
            rule.onNodeWithText("Бонус уже получен за последние 24 часа").assertExists()

            rule.tap("Купить", "Сторона B")
            rule.onNodeWithText("Баланс: ${start + 10} W").assertExists()
            // The frames take all but the last few W, so the next item is refused.
            rule.runOnIdle { LocalMarket.engine.change("local") { marketCatalog.filter { it.type == "frame" }.forEach { buy("local", it.id) } } }
            rule.tap("Купить", "Искра")
            rule.onNodeWithText("Недостаточно W").assertExists()
            assertEquals(start + 10 - 970, balance())

            rule.tap("Надеть", "Сторона B")
            assertEquals("Сторона B", LocalMarket.equipped("title")?.name)
            sellCopper()
            rule.click("Снять с продажи")
            assertEquals("cancelled", LocalMarket.engine.state.lots.last().status)

            // A lot still open after its 24 hours is settled by the next market operation.
            sellCopper()
            rule.runOnIdle { LocalMarket.engine.change("local", System.currentTimeMillis() + 25L * 3_600_000) {} }
            assertEquals("expired", LocalMarket.engine.state.lots.last().status)
            assertNull(LocalMarket.engine.state.items.first { it.productId == "frame-copper" }.listing)

            rule.clickIcon("Назад")
            rule.waitFor("СТОРОНА B")
        }
    }
}
