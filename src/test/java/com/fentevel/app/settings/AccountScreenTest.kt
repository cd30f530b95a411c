/*
 * Drives the account page in Robolectric Compose tests and checks each action on screen and
 * through direct HTTP calls to the test backend, made with the app's own token. The account helper
 * signs in a new user, sets the cloud-sync right and waits until the page shows the login. me and
 * otherDevice read the profile and open extra sessions the way a second device would. Repository
 * objects keep their values between steps, so each test sets the flags it needs, and the Max+ test
 * turns its flags off again in a finally block.
 */
package com.fentevel.app.settings

import android.app.DownloadManager
import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.fentevel.app.ScreenTest
import com.fentevel.app.TestBackend
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.data.OfflineDownloads
import com.fentevel.app.data.User
import com.fentevel.app.data.forgetPrefs
import com.fentevel.app.data.http
import com.fentevel.app.data.newUser
import com.fentevel.app.data.onMain
import com.fentevel.app.features.settings.AccountScreen
import com.google.gson.JsonObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 11, jobs 2-5: the account page against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class AccountScreenTest : ScreenTest() {
    /**
     * Every test sets this when it signs in, so otherDevice can reuse the same login and password.
     */
    private lateinit var user: User

    private fun account(cloudSync: Boolean = false) {
        user = newUser()
        AccountRepository.cloudSyncAllowed = cloudSync // Max+ right, set by test code only
        show { AccountScreen {} }
        waitFor("@${user.login}")
    }

    /**
     * Reads the profile with the given token, by default the app's current one, so me() shows what
     * the app saved and me(other) checks another session. first is the HTTP status and second the
     * JSON body.
     */
    private fun me(token: String = AccountRepository.token) = http("GET", "/api/v1/me", token = token)
    /**
     * Signing in again through the API adds a separate session for the same user and returns its
     * token.
     */
    private fun otherDevice() = http("POST", "/api/v1/auth/login", JsonObject().apply {
        addProperty("login", user.login); addProperty("password", user.password)
    }).second["token"].asString

    @Test fun profileSaveReachesServerAndSurvivesRestart() {
        account()
        type("Имя пользователя", "Гроза")
        type("Ссылка на аватарку", "https://localhost/a.png")
        click("Сохранить профиль")
        waitFor("Профиль сохраняется")
        // Both fields are read back from the server's /api/v1/me, not from the screen.
        step { me().second.getAsJsonObject("profile")["name"].asString == "Гроза" }
        assertEquals("https://localhost/a.png", me().second.getAsJsonObject("profile")["avatar"].asString)
        // Dropping the cached preferences and calling init again reads them back from storage, so
        // the name must have been written there and not only held in memory.
        forgetPrefs(AppPreferences)
        AppPreferences.init(context)
        assertEquals("Гроза", AppPreferences.profileName)
    }

    @Test fun syncPushesLocalChangesThenPullsTheServers() {
        user = newUser()
        LibraryRepository.createPlaylist("Дорога") // a local change while sync is off: nothing is sent
        AccountRepository.cloudSyncAllowed = true
        show { AccountScreen {} }
        // Before the first sync the server library must not contain the playlist, which shows that
        // the local change was not sent on its own.
        assertFalse(http("GET", "/api/v1/library", token = AccountRepository.token).second.toString().contains("Дорога"))
        click("Синхронизировать медиатеку")
        step { http("GET", "/api/v1/library", token = AccountRepository.token).second.toString().contains("Дорога") }
        val library = http("GET", "/api/v1/library", token = AccountRepository.token).second
        // Renaming the first server playlist and putting the whole library back with the same
        // token acts as a change from another device; the second sync must pull that title into
        // the local playlists.
        library.getAsJsonArray("playlists")[0].asJsonObject.addProperty("title", "С другого устройства")
        assertEquals(200, http("PUT", "/api/v1/library", library, AccountRepository.token).first)
        click("Синхронизировать медиатеку")
        step { LibraryRepository.playlists.any { it.title == "С другого устройства" } }
    }

    @Test fun weeklyDialogDownloadsTheBatch() {
        account(cloudSync = true)
        click("Настройки синхронизации")
        waitFor("Скачать еженедельную пачку?")
        click("Скачать")
        waitFor("Скачано треков: 2")
        // At least two download entries must have finished with a non-empty file on disk, matching
        // the count of 2 in the message.
        assertTrue(OfflineDownloads.entries.count { it.status == DownloadManager.STATUS_SUCCESSFUL && File(it.file).length() > 0 } >= 2)
    }

    @Test fun guestPlaylistsMoveIntoTheAccount() {
        LibraryRepository.createPlaylist("Гостевой")
        user = newUser()
        // Signing in hides the guest playlist: the account's library lacks it until the user moves
        // it over.
        assertFalse(LibraryRepository.playlists.any { it.title == "Гостевой" })
        show { AccountScreen {} }
        click("Перенести локальные плейлисты")
        waitFor("Гостевые плейлисты добавлены. Синхронизация запускается.")
        assertTrue(LibraryRepository.playlists.any { it.title == "Гостевой" })
    }

    @Test fun devicesListAndLogOutOthers() {
        account()
        val other = otherDevice()
        click("Показать устройства")
        waitFor("(это устройство)", substring = true)
        waitFor("Без Max+ можно войти на 3 устройствах", substring = true)
        // This click must end the other session, so that token gets 401 afterwards; the last
        // assert shows that the app's own token still gets 200.
        click("Выйти на этом устройстве")
        step { me(other).first == 401 }
        val third = otherDevice()
        val fourth = otherDevice()
        // Two new sessions, then one click must end both and keep the app's own session.
        click("Выйти на остальных устройствах")
        step { me(third).first == 401 && me(fourth).first == 401 }
        assertEquals(200, me().first)
    }

    @Test fun yandexTokenSaveAndDisconnect() {
        account()
        type("Ключ доступа", "y0_secret")
        click("Сохранить ключ доступа")
        // The label shows only the first six characters of the key, "y0_sec" for "y0_secret".
        waitFor("Подключён: Яндекс: y0_sec", substring = true)
        click("Отключить личный Яндекс")
        waitFor("Подключите токен", substring = true)
        assertFalse(AccountRepository.yandexConnected)
    }

    @Test fun maxPlusOfferOpensPaymentAndNothingTurnsItOn() {
        account()
        click("Подготовить подписку")
        waitFor("90 дней · скидка 16%")
        waitFor("Входит сейчас: Жидкое стекло", substring = true)
        waitFor("В разработке, в подписку пока не входит: Студия битов.")
        click("90 дней · скидка 16%")
        // Picking the 90-day plan must open the payment page for plan m3, the last link in opened.
        step { opened.isNotEmpty() }
        assertEquals("${TestBackend.url}/pay/m3", opened.last())
        // Refreshing the profile after the payment page opens must leave maxPlus off and the
        // paid-only controls hidden or disabled, and glass(true) is refused without Max+.
        onMain { AccountRepository.refreshProfile() }
        assertFalse(AccountRepository.maxPlus)
        compose.onNodeWithText("Max+ до", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Синхронизировать медиатеку").assertIsNotEnabled()
        compose.onNodeWithText("Настройки синхронизации").assertIsNotEnabled()
        AppPreferences.glass(true)
        assertFalse(AppPreferences.glassOn)
        // What Max+ unlocks, turned on by this test alone.
        AccountRepository.maxPlus = true
        AccountRepository.cloudSyncAllowed = true
        step()
        try {
            assertTrue(AppPreferences.glassOn)
            compose.onNodeWithText("Синхронизировать медиатеку").assertIsEnabled()
        } finally {
            // These are reset in finally, so a failing assertion above does not leave Max+ and
            // glass on for the code that runs after it.
            AccountRepository.maxPlus = false
            AppPreferences.glass(false)
        }
    }
}
