/*
 * Checks the settings route opened from the profile screen and back, the server check on the
 * settings screen with the backend running and then stopped, and signing out from the account
 * card, which must also end the token on the server.
 */
package com.fentevel.app.settings

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fentevel.app.ScreenTest
import com.fentevel.app.TestBackend
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.data.http
import com.fentevel.app.data.newUser
import com.fentevel.app.features.settings.LegacySettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 11, jobs 1 and 7: the settings route, its catalog check, and signing out from the account page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsTest : ScreenTest() {
    @Test fun profileOpensSettingsAndBackReturns() {
        newUser()
        show("profile")
        compose.onNodeWithContentDescription("Настройки").performClick()
        waitFor("Catalog Sync Integrations")
        // route names the current screen: settings after the gear icon is pressed, and profile
        // again after Back.
        assertEquals("settings", route)
        compose.onNodeWithContentDescription("Назад").performClick()
        step()
        assertEquals("profile", route)
    }

    @Test fun catalogCheckShowsOnlineThenOfflineWithTheServersMessage() {
        show { LegacySettingsScreen() }
        click("Проверить сервер")
        waitFor("Fentevel backend работает")
        compose.onNodeWithText("Сервер в сети").assertExists()
        // Stopping the backend makes the same check fail; finally starts it again so later tests
        // still have a server.
        TestBackend.stop()
        try {
            click("Проверить сервер")
            waitFor("Сервер не в сети")
            waitFor("Ошибка бэкенда", substring = true)
        } finally {
            TestBackend.start()
        }
    }

    @Test fun accountCardOpensAccountAndSignOutShowsSignIn() {
        val user = newUser()
        val token = AccountRepository.token
        show { LegacySettingsScreen() }
        click("аккаунт, устройства", substring = true)
        waitFor("@${user.login}")
        click("Выйти")
        waitFor("Забыли пароль?")
        assertFalse(AccountRepository.signedIn)
        // The token saved before signing out must now get 401, so signing out ends the session on
        // the server and not only in the app.
        assertEquals(401, http("GET", "/api/v1/me", token = token).first)
    }
}
