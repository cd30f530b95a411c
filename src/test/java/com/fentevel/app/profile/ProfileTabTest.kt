package com.fentevel.app.profile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.data.ListeningStats
import com.fentevel.app.core.media.PlayerStateManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class ProfileTabTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun profileTab() {
        rule.launchSignedIn().second.use {
            // One hour today and one in 2020: all time shows two hours, the 7-day chip one.
            rule.runOnIdle {
                ListeningStats.tracks.clear(); ListeningStats.days.clear()
                ListeningStats.record(song, 3_600_000)
                ListeningStats.days["2020-01-01"] = mapOf(song.id to 3_600_000L)
                ListeningStats.tracks[song.id] = ListeningStats.tracks.getValue(song.id).copy(milliseconds = 7_200_000)
            }
            rule.clickIcon("Профиль")

            rule.click("Редактировать")
            rule.onNode(hasSetTextAction()).performTextReplacement("   ")
            rule.step()
            rule.onNodeWithText("Сохранить").assertIsNotEnabled()
            rule.onNode(hasSetTextAction()).performTextReplacement("Слушатель")
            rule.click("Сохранить")
            rule.waitFor("Слушатель")
            assertEquals("Слушатель", AppPreferences.profileName)

            rule.onNodeWithText("Прослушано треков").assertExists()
            rule.onNodeWithText("2 ч 0 мин").assertExists()
            rule.click("7 дней")
            rule.onNodeWithText("1 ч 0 мин").assertExists()
            rule.onNodeWithText("Последние 7 дней · 1 треков за выбранный период").assertExists()

            rule.onNodeWithText("Добавьте треки в избранное, и здесь появятся их исполнители").assertExists()
            rule.onNodeWithText("Здесь появятся треки, которые вы слушали").assertExists()
            rule.runOnIdle { LibraryRepository.recordPlayed(song) }
            rule.waitFor(song.title)
            rule.onNodeWithText(song.title, useUnmergedTree = true).performClick()
            rule.step()
            rule.runOnIdle {
                assertEquals(song.id, PlayerStateManager.currentTrack?.id)
                PlayerStateManager.isFullscreenPlayerVisible = false
                LibraryRepository.toggleFavorite(song)
            }
            // The favourite's artist comes first (the recent row names it too) and opens the artist page.
            rule.click(song.artist, 0)
            rule.waitFor("Популярные треки")
        }
    }
}
