/*
 * Drives the app from a signed-out start through the sign-in screen, onboarding and home. It then
 * checks that the session survives an activity restart. It also checks that a session ended from
 * another login sends the next start back to sign-in with its reason. Waits poll the semantics
 * tree with waitUntil, because sign-in and sync answer asynchronously.
 */
package com.fentevel.app.data

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AccountGateTest {
    /**
     * The empty rule sets no content of its own; it attaches to the activity that launchMain
     * starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Non-throwing check for use inside waitUntil: true once any node shows the text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * The home screen is recognised by a node described as Медиатека.
     */
    private fun home() = compose.onAllNodesWithContentDescription("Медиатека").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun signedOutSeesOnlySignInThenOnboardingThenHome() {
        freshStores()
        val user = newUser()
        onMain { AccountRepository.logout() }
        AppPreferences.editPreferredArtists()
        launchMain().use { scenario ->
            compose.onNodeWithText("Войти").assertIsNotEnabled()
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput(user.login)
            // A nine-character password that is not the user's keeps the button disabled.
            fields[1].performTextInput("too-short")
            compose.onNodeWithText("Войти").assertIsNotEnabled()
            fields[1].performTextReplacement(user.password)
            compose.onNodeWithText("Войти").assertIsEnabled().performClick()
            compose.waitUntil(30_000) { shown("Продолжить без выбора") }
            compose.onNodeWithText("Продолжить без выбора").performClick()
            compose.waitUntil(30_000) { home() }
            // Recreating the activity must land on home again without asking the user to sign in.
            scenario.recreate()
            compose.waitUntil(30_000) { home() }
            compose.onAllNodes(hasText("Войти")).assertCountEquals(0)
            // Another device ends this session: the next start's sync is refused and the sign-in screen says why.
            val other = http("POST", "/api/v1/auth/login", com.google.gson.JsonObject().apply {
                addProperty("login", user.login); addProperty("password", user.password)
            }).second["token"].asString
            http("POST", "/api/v1/devices/logout-others", com.google.gson.JsonObject(), other)
            scenario.recreate()
            compose.waitUntil(30_000) { shown("Сессия завершена. Войдите снова") }
        }
    }
}
