package com.fentevel.app.profile

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.fentevel.app.MainActivity
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.media.PlayerStateManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class PublicProfileTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun maxPlusOff() { AccountRepository.maxPlus = false }

    private fun openAccount(login: String) {
        rule.onNodeWithContentDescription("Профиль").performClick()
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("@$login · аккаунт, устройства, Max+").performClick()
        rule.waitForText("Публичный профиль")
    }

    private fun visible(login: String) = runBlocking { runCatching { AccountRepository.api("/api/v1/profiles/$login") }.isSuccess }

    @Test
    fun ownPublicProfile() {
        val login = signInFresh("pub")
        val mix = LibraryRepository.createPlaylist("Мой микс")
        LibraryRepository.addTrackToPlaylist(mix.id, song)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.runOnIdle { PlayerStateManager.playTrack(song) }
            openAccount(login)
            rule.onNode(isToggleable()).performClick()
            rule.waitForText("Профиль скрыт")
            assertTrue(!visible(login))
            rule.onNode(isToggleable()).performClick()
            rule.waitForText("Профиль открыт")
            assertTrue(visible(login))

            rule.onNodeWithText("Сделать текущий трек песней профиля").performClick()
            rule.waitForText("Песня профиля доступна с Max+")
            rule.onNodeWithText("Опубликовать «Мой микс»").performClick()
            rule.waitForText("Публиковать плейлисты на главную можно с Max+")

            AccountRepository.maxPlus = true
            rule.onNodeWithText("Сделать текущий трек песней профиля").performClick()
            rule.waitForText("Песня профиля: ${song.title} — ${song.artist}")
            rule.onNodeWithText("Опубликовать «Мой микс»").performClick()
            rule.waitForText("Мой микс")
            rule.onNodeWithText("Удалить").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Мой микс").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun workshopThemes() {
        val login = signInFresh("theme")
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccount(login)
            rule.onNodeWithText("Темы мастерской").performClick()
            rule.waitForText("Сумерки")
            rule.tap("Предпросмотр", "Сумерки")
            rule.onNodeWithText("Предпросмотр и установка тем доступны с Max+").assertExists()

            // 70 characters typed, 60 kept and published; the list then holds the title beside the field.
            val title = "Тема ".repeat(14)
            rule.onNode(hasSetTextAction()).performTextInput(title)
            rule.onNode(hasSetTextAction()).assert(hasText(title.take(60)))
            rule.onNodeWithText("Опубликовать текущее оформление").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText(title.take(60)).fetchSemanticsNodes().size == 2 }

            AccountRepository.maxPlus = true
            val accent = AppPreferences.accentHex
            rule.tap("Предпросмотр", "Сумерки")
            rule.onNodeWithText("Предпросмотр: Сумерки").assertExists()
            assertEquals(0xFF8E6CFF, AppPreferences.accentHex)
            rule.onNodeWithText("Отменить").performClick()
            assertEquals(accent, AppPreferences.accentHex)
        }
    }
}
