/*
 * Exercises AccountRepository against TestBackend under Robolectric. Each test starts from
 * freshStores and usually registers an account with newUser, which leaves it signed in. The tests
 * then cover sign-in, registration, password recovery, provider sign-in, server-side session loss,
 * restoring a session, and library and profile sync. Suspending repository calls run through
 * onMain. Some calls go straight to the server through http, acting as another device. The
 * recovery test drives MainActivity's sign-in form through the empty compose rule. Tests that stop
 * TestBackend start it again in finally, so the tests after them find it running.
 */
package com.fentevel.app.data

import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fentevel.app.TestBackend
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.network.BackendCatalog
import com.fentevel.app.core.network.PublicDiagnostics
import com.google.gson.JsonObject
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Launches no activity by itself; it only attaches to the one launchMain starts in the
     * recovery test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set by freshStores before each test and reused to reopen stores, as a restart would.
     */
    private lateinit var context: Context

    @Before
    fun setUp() { context = freshStores() }

    /**
     * Runs block through onMain and passes the thrown exception's message, or null when nothing
     * was thrown, through PublicDiagnostics.clean, so assertions compare the cleaned text.
     */
    private fun failure(block: suspend () -> Unit): String? =
        PublicDiagnostics.clean(runCatching { onMain(block) }.exceptionOrNull()?.message)

    @Test
    fun signInWithLoginOrEmailWrongPasswordAndLogout() {
        val user = newUser()
        // newUser signs in, so signing out first makes the wrong-password attempt start from a
        // signed-out state.
        onMain { AccountRepository.logout() }
        assertEquals("Неверный логин или пароль", failure { AccountRepository.login(user.login, "wrong-password") })
        // A refused password must not leave a session behind.
        assertFalse(AccountRepository.signedIn)
        // Signing in by email still stores the account's login, not the typed email, as the next
        // assertion shows.
        onMain { AccountRepository.login(user.email, user.password) }
        assertTrue(AccountRepository.signedIn)
        assertEquals(user.login, AccountRepository.login)
        // Logout ends the session on the server too.
        val token = AccountRepository.token
        onMain { AccountRepository.logout() }
        // The token taken before logout now gets 401 from the server, so logout is not only local.
        assertEquals(401, http("GET", "/api/v1/me", token = token).first)
        onMain { AccountRepository.login(user.login, user.password) }
        assertTrue(AccountRepository.signedIn)
        // clean masks a network address inside a message and keeps the words around it.
        assertEquals("Вход с [адрес скрыт] отклонён", PublicDiagnostics.clean("Вход с 192.168.10.7 отклонён"))
    }

    @Test
    fun registerGivesAnAccountWithoutPaidRightsAndATakenLoginIsRefused() {
        val user = newUser()
        // Registration signs in at once, and a new account holds neither Max+ nor cloud sync.
        assertTrue(AccountRepository.signedIn)
        assertFalse(AccountRepository.maxPlus)
        assertFalse(AccountRepository.cloudSyncAllowed)
        onMain { AccountRepository.logout() }
        // A different email with the same login is refused, and the failed registration leaves the
        // app signed out.
        assertEquals("Логин уже занят", failure { AccountRepository.register("other-${user.email}", user.login, user.password) })
        assertFalse(AccountRepository.signedIn)
    }

    /**
     * Runs on a tall 411x1200 dp screen configuration.
     */
    @Test
    @Config(qualifiers = "w411dp-h1200dp")
    fun passwordRecoveryReplacesThePassword() {
        val user = newUser()
        onMain { AccountRepository.logout() }
        // Through the sign-in form of MainActivity.
        launchMain().use {
            // Waits up to 30 s until some node shows exactly this text.
            fun shown(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
            // The collection is queried again on each indexed access, so fields[0] and fields[1]
            // are whatever inputs the form shows at that moment: email first, then code and new
            // password, then login and password.
            val fields = compose.onAllNodes(hasSetTextAction())
            compose.onNodeWithText("Забыли пароль?").performClick()
            fields[0].performTextInput(user.email)
            compose.onNodeWithText("Отправить код").performClick()
            // TestBackend prints the recovery code for the email to its output; the group captures
            // the six digits.
            val mark = Regex("RECOVERY CODE ${Regex.escape(user.email)} (\\d{6})")
            waitFor { mark.containsMatchIn(TestBackend.output()) }
            val code = mark.find(TestBackend.output())!!.groupValues[1]
            // Picks a code that surely differs from the real one: for 000000 it uses 111111.
            val wrong = if (code == "000000") "111111" else "000000"
            shown("Сохранить пароль")
            fields[0].performTextInput(wrong)
            fields[1].performTextInput("new-password-1")
            compose.onNodeWithText("Сохранить пароль").performClick()
            shown("Неверный код")
            // After the error the code field still holds the wrong code; replacing the text,
            // rather than typing more, keeps the digits from being appended.
            fields[0].assert(hasText(wrong)).performTextReplacement(code)
            compose.onNodeWithText("Сохранить пароль").performClick()
            shown("Пароль изменён. Войдите с новым паролем")
            // The old password is checked directly through the repository and must now fail.
            assertEquals("Неверный логин или пароль", failure { AccountRepository.login(user.login, user.password) })
            fields[0].performTextInput(user.login)
            fields[1].performTextInput("new-password-1")
            compose.onNodeWithText("Войти").performClick()
            // Signing in through the form with the new password completes asynchronously, so the
            // test waits for signedIn.
            compose.waitUntil(30_000) { AccountRepository.signedIn }
        }
    }

    @Test
    fun googleSignInCompletesOnceTheProviderPageConfirms() {
        val user = newUser()
        onMain { AccountRepository.logout() }
        // providers returns a JSON object of flags; both Google and Telegram must be offered.
        val providers = onMain { AccountRepository.providers() }
        assertTrue(providers["google"].asBoolean && providers["telegram"].asBoolean)
        val url = onMain { AccountRepository.googleUrl() }
        // Loading the provider URL with a login parameter confirms the provider page; the app then
        // finishes sign-in by itself, which waitFor lets run by pumping the main looper.
        URL("$url&login=${user.login}").readText()
        waitFor { AccountRepository.signedIn }
        assertEquals(user.login, AccountRepository.login)
    }

    @Test
    fun sessionEndedOnTheServerSignsOutWithTheMessage() {
        val user = newUser()
        // Another device signs in and ends every other session.
        val other = http("POST", "/api/v1/auth/login", JsonObject().apply {
            addProperty("login", user.login); addProperty("password", user.password)
        }).second["token"].asString
        // Ending the other sessions with that token invalidates the app's token.
        http("POST", "/api/v1/devices/logout-others", JsonObject(), other)
        // The next authorized call fails with the session-ended message. It also signs out, puts
        // that message in status and removes the stored session.
        assertEquals("Сессия завершена. Войдите снова", failure { AccountRepository.api("/api/v1/me") })
        assertFalse(AccountRepository.signedIn)
        assertEquals("Сессия завершена. Войдите снова", AccountRepository.status)
        assertNull(AccountRepository.prefs!!.getString("session", null))
    }

    @Test
    fun sessionIsRestoredFromPreferencesAtStart() {
        val user = newUser()
        // A new process: nothing in memory, the stores opened again.
        AccountRepository.token = ""; AccountRepository.userId = ""; AccountRepository.login = ""
        forgetPrefs(AccountRepository)
        AccountRepository.init(context)
        assertTrue(AccountRepository.signedIn)
        // The restored session is valid on the server: the profile refresh fills the login back
        // in.
        onMain { AccountRepository.refreshProfile() }
        assertEquals(user.login, AccountRepository.login)
    }

    @Test
    fun accountStateSyncAndProfileFollowTheServer() {
        newUser()
        // Connects Yandex from outside the app; observeSync picks it up, and the name shows the
        // token's first six characters, so "abcdef12345" gives "abcdef".
        http("PUT", "/api/v1/me/yandex", JsonObject().apply { addProperty("token", "abcdef12345") }, AccountRepository.token)
        onMain { AccountRepository.observeSync() }
        assertTrue(AccountRepository.yandexConnected)
        assertEquals("Яндекс: abcdef", AccountRepository.yandexName)
        assertFalse(AccountRepository.cloudSyncAllowed)

        // Cloud sync is a Max+ right the stand-in never grants; only this test turns it on.
        AccountRepository.cloudSyncAllowed = true
        LibraryRepository.createPlaylist("В дорогу")
        // A library edit marks the account dirty; waiting until it is clean means the push
        // finished.
        assertTrue(AccountRepository.isDirty())
        waitFor { !AccountRepository.isDirty() }
        val saved = onMain { AccountRepository.api("/api/v1/library") }
        assertEquals("В дорогу", saved.getAsJsonArray("playlists")[0].asJsonObject["title"].asString)

        // A fresh install of the same account gets the library back.
        val id = AccountRepository.userId
        // Its history is unreadable; the sections after it still hold nothing of the library loaded before.
        context.getSharedPreferences("fentevel_library_prefs_$id", Context.MODE_PRIVATE).edit().clear().putString("history", "{").commit()
        LibraryRepository.switchAccount(context, id)
        assertTrue(LibraryRepository.playlists.isEmpty())
        // pull fetches the library saved on the server and fills LibraryRepository again.
        onMain { AccountRepository.pull() }
        assertEquals(listOf("В дорогу"), LibraryRepository.playlists.map { it.title })
        // Restoring saves the library, but that is no edit to push back.
        assertFalse(AccountRepository.isDirty() || AccountRepository.pending?.isActive == true)

        // A profile change alone is pushed; the test polls the server until the name appears.
        AppPreferences.profile("Путник", "")
        waitFor { onMain { AccountRepository.api("/api/v1/me") }.getAsJsonObject("profile")["name"].asString == "Путник" }

        // Failures only show in the status.
        TestBackend.stop()
        try {
            LibraryRepository.createPlaylist("Без связи")
            waitFor { AccountRepository.status.startsWith("Не синхронизировано") }
            assertTrue(AccountRepository.signedIn)
        } finally { TestBackend.start() }
    }

    @Test
    fun catalogRequestsCarryTheAccount() {
        val user = newUser()
        runBlocking {
            // The feedback log's last entry records the signed-in login, showing catalog requests
            // carry the account.
            BackendCatalog.request("/api/yandex/wave/feedback", mapOf("station" to "user:onyourwave", "type" to "trackStarted", "track" to "1002"))
            val last = BackendCatalog.request("/api/yandex/wave/feedback/log").asJsonArray.last().asJsonObject
            assertEquals(user.login, last["login"].asString)
        }
    }
}
