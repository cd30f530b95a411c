package com.fentevel.app.profile

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.data.http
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
        rule.clickIcon("Профиль")
        rule.clickIcon("Настройки")
        rule.click("@$login · аккаунт, устройства, Max+")
        rule.waitFor("Публичный профиль")
    }

    /** Whether another visitor sees the profile. */
    private fun visible(login: String) = http("GET", "/api/v1/profiles/$login").first == 200

    @Test
    fun ownPublicProfile() {
        val (user, app) = rule.launchSignedIn()
        app.use {
            rule.runOnIdle {
                val mix = LibraryRepository.createPlaylist("Мой микс")
                LibraryRepository.addTrackToPlaylist(mix.id, song)
                PlayerStateManager.playTrack(song)
            }
            val login = user.login
            openAccount(login)
            rule.onNode(isToggleable()).performClick()
            rule.waitFor("Профиль скрыт")
            assertTrue(!visible(login))
            rule.onNode(isToggleable()).performClick()
            rule.waitFor("Профиль открыт")
            assertTrue(visible(login))

            rule.click("Сделать текущий трек песней профиля")
            rule.waitFor("Песня профиля доступна с Max+")
            rule.click("Опубликовать «Мой микс»")
            rule.waitFor("Публиковать плейлисты на главную можно с Max+")

            AccountRepository.maxPlus = true
            rule.click("Сделать текущий трек песней профиля")
            rule.waitFor("Песня профиля: ${song.title} — ${song.artist}")
            rule.click("Опубликовать «Мой микс»")
            rule.waitFor("Мой микс")
            rule.click("Удалить")
            rule.step { !rule.shown("Мой микс") }
        }
    }

    @Test
    fun workshopThemes() {
        val (user, app) = rule.launchSignedIn()
        app.use {
            openAccount(user.login)
            rule.click("Темы мастерской")
            rule.waitFor("Сумерки")
            rule.tap("Предпросмотр", "Сумерки")
            rule.onNodeWithText("Предпросмотр и установка тем доступны с Max+").assertExists()

            AccountRepository.maxPlus = true
            val accent = AppPreferences.accentHex
            rule.tap("Предпросмотр", "Сумерки")
            rule.onNodeWithText("Предпросмотр: Сумерки").assertExists()
            assertEquals(0xFF8E6CFF, AppPreferences.accentHex)
            rule.click("Отменить")
            assertEquals(accent, AppPreferences.accentHex)

            // 70 characters typed, 60 kept and published; the list then holds the title beside the field.
            val title = "Тема ".repeat(14)
            rule.onNode(hasSetTextAction()).performTextInput(title)
            rule.step()
            rule.onNode(hasSetTextAction()).assert(hasText(title.take(60)))
            rule.click("Опубликовать текущее оформление")
            rule.step { rule.onAllNodesWithText(title.take(60)).fetchSemanticsNodes().size == 2 }
        }
    }
}
