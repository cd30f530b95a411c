package com.fentevel.app.data

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.fentevel.app.MainActivity
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountGateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun signedOutSeesOnlySignInThenOnboardingThenHome() {
        freshStores()
        val user = newUser()
        onMain { AccountRepository.logout() }
        AppPreferences.editPreferredArtists()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Войти").assertIsNotEnabled()
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput(user.login)
            fields[1].performTextInput("too-short")
            compose.onNodeWithText("Войти").assertIsNotEnabled()
            fields[1].performTextReplacement(user.password)
            compose.onNodeWithText("Войти").assertIsEnabled().performClick()
            compose.waitUntil(30_000) { shown("Продолжить без выбора") }
            compose.onNodeWithText("Продолжить без выбора").performClick()
            compose.waitUntil(30_000) { shown("Медиатека") }
            scenario.recreate()
            compose.waitUntil(30_000) { shown("Медиатека") }
            compose.onAllNodes(hasText("Войти")).assertCountEquals(0)
        }
    }
}
