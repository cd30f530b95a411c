package com.fentevel.app.profile

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fentevel.app.MainActivity
import com.fentevel.app.TestBackend
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.data.ListeningStats
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Track
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.abs

/** A catalog track of the stand-in (artist "Луна и Фонари"). */
internal val song = Track("ym_1004", "Огни на воде", "Луна и Фонари", "", yandexId = "1004")

/** Registers a fresh account on the stand-in, as the sign-in screen would, with onboarding done. */
internal fun signInFresh(prefix: String): String {
    val context = ApplicationProvider.getApplicationContext<Context>()
    AppPreferences.init(context)
    AccountRepository.init(context)
    AppPreferences.server(TestBackend.url)
    val login = prefix + System.nanoTime() % 1_000_000_000
    runBlocking { AccountRepository.register("$login@example.ru", login, "testpassword1") }
    AppPreferences.finishOnboarding(listOf(song.artist))
    return login
}

internal fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the [button] of the row titled [row] (the one nearest to such a title). */
internal fun ComposeTestRule.tap(button: String, row: String) {
    val names = onAllNodesWithText(row).fetchSemanticsNodes().map { it.boundsInRoot.center.y }
    val buttons = onAllNodesWithText(button)
    val nearest = buttons.fetchSemanticsNodes().withIndex()
        .minBy { (_, node) -> names.minOf { abs(it - node.boundsInRoot.center.y) } }.index
    buttons[nearest].performClick()
}

/** A screen tall enough for every row of a screen to be composed at once. */
internal const val TALL = "w400dp-h4000dp"


@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class ProfileTabTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun profileTab() {
        signInFresh("prof")
        // One hour today and one in 2020: all time shows two hours, the 7-day chip one.
        ListeningStats.tracks.clear(); ListeningStats.days.clear()
        ListeningStats.record(song, 3_600_000)
        ListeningStats.days["2020-01-01"] = mapOf(song.id to 3_600_000L)
        ListeningStats.tracks[song.id] = ListeningStats.tracks.getValue(song.id).copy(milliseconds = 7_200_000)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithContentDescription("Профиль").performClick()

            rule.onNodeWithText("Редактировать").performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement("   ")
            rule.onNodeWithText("Сохранить").assertIsNotEnabled()
            rule.onNode(hasSetTextAction()).performTextReplacement("Слушатель")
            rule.onNodeWithText("Сохранить").performClick()
            rule.onNodeWithText("Слушатель").assertExists()
            assertEquals("Слушатель", AppPreferences.profileName)

            rule.onNodeWithText("Прослушано треков").assertExists()
            rule.onNodeWithText("2 ч 0 мин").assertExists()
            rule.onNodeWithText("7 дней").performClick()
            rule.onNodeWithText("1 ч 0 мин").assertExists()
            rule.onNodeWithText("Последние 7 дней · 1 треков за выбранный период").assertExists()

            rule.onNodeWithText("Добавьте треки в избранное, и здесь появятся их исполнители").assertExists()
            rule.onNodeWithText("Здесь появятся треки, которые вы слушали").assertExists()

            rule.runOnIdle { LibraryRepository.recordPlayed(song) }
            rule.onNodeWithText(song.title, useUnmergedTree = true).performClick()
            rule.runOnIdle {
                assertEquals(song.id, PlayerStateManager.currentTrack?.id)
                PlayerStateManager.setFullscreenPlayerVisible(false)
                LibraryRepository.toggleFavorite(song)
            }
            rule.onAllNodesWithText(song.artist)[0].performClick()
            rule.waitForText("Популярные треки")
        }
    }
}
