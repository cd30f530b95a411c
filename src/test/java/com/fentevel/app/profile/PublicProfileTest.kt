/*
 * Covers the account screen's public profile and workshop themes, plus the home screen's community
 * row, against the test backend. Each test registers a fresh user, opens the account screen from
 * settings, and checks the server's view over HTTP. The Max+ flag is global: tests first see
 * actions refused, then switch it on and retry, and it is reset after every test. The community
 * test posts a playlist as a second, existing account to reach a profile that cannot be shown.
 */
package com.fentevel.app.profile

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fentevel.app.ScreenTest
import com.fentevel.app.TestBackend
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.data.http
import com.fentevel.app.data.newUser
import com.fentevel.app.data.onMain
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 12, jobs 3 and 4: the own public profile and the server's workshop themes, on the account screen; issue 7, job 5: the home's community row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class PublicProfileTest : ScreenTest() {
    /**
     * Resets the global Max+ flag so it cannot carry over into the next test.
     */
    @After fun maxPlusOff() { AccountRepository.maxPlus = false }

    /**
     * Registers a new user and runs setup on the main thread before settings are shown, so the
     * screen opens with that state in place. Returns the login.
     */
    private fun openAccount(setup: () -> Unit = {}): String {
        val login = newUser().login
        onMain(setup)
        show("settings")
        click("@$login · аккаунт, устройства, Max+")
        waitFor("Публичный профиль")
        return login
    }

    /** Whether another visitor sees the profile. */
    private fun visible(login: String) = http("GET", "/api/v1/profiles/$login").first == 200

    @Test
    fun hideShowSongPublishAndRemove() {
        val login = openAccount {
            LibraryRepository.addTrackToPlaylist(LibraryRepository.createPlaylist("Мой микс").id, song)
            PlayerStateManager.playTrack(song)
        }
        // The visibility switch is the only toggleable node on the screen.
        compose.onNode(isToggleable()).performClick()
        waitFor("Профиль скрыт")
        assertFalse(visible(login))
        compose.onNode(isToggleable()).performClick()
        waitFor("Профиль открыт")
        assertTrue(visible(login))

        click("Сделать текущий трек песней профиля")
        // Without Max+ both the profile song and publishing are refused with a notice.
        waitFor("Песня профиля доступна с Max+")
        click("Опубликовать «Мой микс»")
        waitFor("Публиковать плейлисты на главную можно с Max+")

        AccountRepository.maxPlus = true
        click("Сделать текущий трек песней профиля")
        waitFor("Песня профиля: ${song.title} — ${song.artist}")
        click("Опубликовать «Мой микс»")
        // After publishing, the playlist appears with a delete button.
        waitFor("Мой микс")
        click("Удалить")
        // Removal is confirmed only by the title disappearing.
        step { !shown("Мой микс") }
    }

    @Test
    fun workshopListPreviewAndPublish() {
        openAccount()
        click("Темы мастерской")
        waitFor("Сумерки")
        tapRow("Предпросмотр", "Сумерки")
        // The preview is refused without Max+.
        compose.onNodeWithText("Предпросмотр и установка тем доступны с Max+").assertExists()

        AccountRepository.maxPlus = true
        val accent = AppPreferences.accentHex
        tapRow("Предпросмотр", "Сумерки")
        compose.onNodeWithText("Предпросмотр: Сумерки").assertExists()
        // With Max+ the preview applies the theme's accent at once, and "Отменить" restores the
        // saved one.
        assertEquals(0xFF8E6CFF, AppPreferences.accentHex)
        click("Отменить")
        assertEquals(accent, AppPreferences.accentHex)

        // 80 characters typed, 60 kept and published; the list then holds the title beside the field.
        val title = "Закат над водой ".repeat(5)
        type("Название", title)
        compose.onNode(hasSetTextAction() and hasText("Название")).assert(hasText(title.take(60)))
        click("Опубликовать текущее оформление")
        // Two nodes hold the cut title: the field and the new list entry.
        step { compose.onAllNodesWithText(title.take(60)).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun communityAuthorOpensProfileSheetOrTheHiddenMessage() {
        // Logs in as the existing account "boris" and uses its token to post a public playlist.
        val (_, session) = http("POST", "/api/v1/auth/login", JsonObject().apply { addProperty("login", "boris"); addProperty("password", "borispassword1") })
        val tracks = JsonArray().apply { add(JsonObject().apply { addProperty("id", "ym_1011"); addProperty("title", "Колодец") }) }
        http("POST", "/api/v1/public/playlists", JsonObject().apply {
            addProperty("title", "Борис слушает"); addProperty("coverUrl", "${TestBackend.url}/covers/b.png"); add("tracks", tracks)
        }, session["token"].asString)
        show("home")
        waitFor("Для дороги")
        click("Анна")
        waitFor("@anna")
        // The playlist title shows both on its home card and in the author's sheet.
        assertTrue("the row's card and the sheet's list", compose.onAllNodesWithText("Для дороги").fetchSemanticsNodes().size >= 2)
        click("Борис")
        // Boris's profile cannot be shown, so the sheet shows the hidden message instead.
        waitFor("Профиль не найден или скрыт")
        // Anna's sheet must be gone, not left under the message.
        compose.onNodeWithText("@anna").assertDoesNotExist()
    }
}
