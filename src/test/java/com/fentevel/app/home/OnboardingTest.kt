/*
 * Drives MainActivity for a freshly registered user to check first sign-in onboarding (artist
 * search, choice and continue) and the notification bell. Setup resets the stores, clears
 * NotificationHistory and the player, then registers through newUser, so each launch starts signed
 * in with onboarding still to do. The bell test marks onboarding finished before launching so the
 * main screen shows. Tests that stop TestBackend start it again in finally, and close ends the
 * launched activity after each test.
 */
package com.fentevel.app.home

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.fentevel.app.MainActivity
import com.fentevel.app.TestBackend
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.data.freshStores
import com.fentevel.app.data.http
import com.fentevel.app.data.launchMain
import com.fentevel.app.data.newUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 7, jobs 1 and 6: first sign-in onboarding and the notification bell, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Kept so close can end the activity even when a test fails.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun signedInFresh() {
        freshStores()
        NotificationHistory.clear()
        PlayerStateManager.currentTrack = null
        PlayerStateManager.isFullscreenPlayerVisible = false
        newUser()
    }

    @After fun close() { scenario?.close() }

    private fun launch() { scenario = launchMain() }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Expects exactly one text field on screen and replaces its whole text.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test fun searchPickAndContinueSavesArtistsAndOpensHome() {
        launch()
        waitFor("Ваша музыка начинается здесь")
        search("Луна")
        waitFor("Луна и Фонари")
        // The found artist shows its picture, not the first-letter placeholder.
        compose.onNodeWithText("Л").assertDoesNotExist()
        // Suggestions are hidden while search results show.
        compose.onNodeWithText("Кино").assertDoesNotExist()
        compose.onNodeWithText("Луна и Фонари").performClick()
        search("Neon")
        waitFor("Neon Harbor")
        compose.onNodeWithText("Neon Harbor").performClick()
        // The button counts the chosen artists, here 2.
        compose.onNodeWithText("Продолжить · 2").performClick()
        waitFor("Режимы волны >")
        assertTrue(AppPreferences.onboardingComplete)
        val chosen = listOf("Луна и Фонари", "Neon Harbor")
        // Preferred artists keep the order they were picked in.
        assertEquals(chosen, AppPreferences.preferredArtists)
        // The profile, saved with no name, reaches the server.
        compose.waitUntil(15_000) {
            // Polls the server directly until its profile lists the same artists in the same
            // order.
            http("GET", "/api/v1/me", token = AccountRepository.token).second.getAsJsonObject("profile")
                .getAsJsonArray("preferredArtists").map { it.asString } == chosen
        }
    }

    @Test fun searchWithoutMatchesShowsNothingAndNoError() {
        launch()
        waitFor("Ваша музыка начинается здесь")
        // A query with no match brings back the start prompt, with no suggestions, no error and
        // the option to continue without a choice.
        search("жжжщщщ")
        waitFor("Начните вводить запрос, чтобы найти артиста")
        compose.onNodeWithText("Кино").assertDoesNotExist()
        compose.onNodeWithText("Поиск временно недоступен", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Продолжить без выбора").assertExists()
    }

    @Test fun searchFailureFallsBackToSuggestions() {
        launch()
        waitFor("Ваша музыка начинается здесь")
        // With the server down, the search error shows and suggestions come back as a fallback.
        TestBackend.stop()
        try {
            search("Луна")
            compose.waitUntil(15_000) {
                compose.onAllNodesWithText("Поиск временно недоступен", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Кино").assertExists()
        } finally {
            TestBackend.start()
        }
    }

    @Test fun bellShowsUnreadCountAndOpensTheSheet() {
        // Onboarding is skipped so launch lands on the screen with the bell.
        AppPreferences.finishOnboarding(emptyList())
        launch()
        // Twelve unread notices exceed what the badge shows, so it reads "9+".
        repeat(12) { NotificationHistory.add("n$it", "Событие $it", "Текст $it") }
        waitFor("9+")
        // Opening the sheet marks every notice read: the badge disappears and unread drops to 0.
        compose.onNodeWithContentDescription("Уведомления").performClick()
        // The banner shows only the newest notice; the sheet lists the older ones too.
        waitFor("Событие 10")
        compose.onNodeWithText("9+").assertDoesNotExist()
        assertEquals(0, NotificationHistory.unread)
    }
}
