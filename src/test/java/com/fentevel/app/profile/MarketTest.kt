package com.fentevel.app.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.fentevel.app.MainActivity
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

    @Test
    fun market() {
        signInFresh("market")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithContentDescription("Профиль").performClick()
            rule.onNodeWithText("Магазин и кейсы").performClick()
            val start = balance()
            rule.onNodeWithText("Баланс: $start W").assertExists()

            rule.onNodeWithText("Ежедневный бонус +100 W").performClick()
            rule.onNodeWithText("Баланс: ${start + 100} W").assertExists()
            rule.onNodeWithText("Ежедневный бонус +100 W").performClick()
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
            rule.tap("Продать", "Медь")
            rule.onNode(hasSetTextAction()).performTextInput("50")
            rule.onNodeWithText("Выставить").performClick()
            rule.onNodeWithText("Снять с продажи").performClick()
            rule.runOnIdle { assertEquals("cancelled", LocalMarket.engine.state.lots.last().status) }

            // A lot still open after its 24 hours is settled by the next market operation.
            rule.tap("Продать", "Медь")
            rule.onNode(hasSetTextAction()).performTextInput("50")
            rule.onNodeWithText("Выставить").performClick()
            rule.runOnIdle { LocalMarket.engine.change("local", System.currentTimeMillis() + 25L * 3_600_000) {} }
            rule.runOnIdle {
                assertEquals("expired", LocalMarket.engine.state.lots.last().status)
                assertNull(LocalMarket.engine.state.items.first { it.productId == "frame-copper" }.listing)
            }

            rule.onNodeWithContentDescription("Назад").performClick()
            rule.onNodeWithText("СТОРОНА B").assertExists()
        }
    }
}
