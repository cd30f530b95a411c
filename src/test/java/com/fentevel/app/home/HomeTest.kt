/*
 * Renders ScreenContent under FentevelTheme on a wide screen and checks the home feed against
 * TestBackend. It covers rows built from onboarding artists and favourites, the loading spinner,
 * the error row with retry, row taps that play or navigate, and the wave modes sheet. The route
 * lives in Compose state and is handed to ScreenContent as value, getter, setter and a back
 * action, so navigation shows up as route values the tests read. Before each test, stores and
 * player state are reset. One test binds TestBackend's port itself to hold the first load and then
 * refuse it.
 */
package com.fentevel.app.home

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fentevel.app.ScreenContent
import com.fentevel.app.TestBackend
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.designsystem.theme.FentevelTheme
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.DEFAULT_WAVE_MODES
import com.fentevel.app.core.model.Track
import com.fentevel.app.data.freshStores
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 7, jobs 2-4: the home screen against the stand-in, shown through the app's route map (wide, so rows show whole). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1800dp-h2600dp")
class HomeTest {
    // The compose rule starts a ComponentActivity, which the app's manifest does not list.
    @get:Rule(order = 0) val activity = object : TestWatcher() {
        // Runs before the compose rule (order 0) and registers ComponentActivity with the shadow
        // package manager, so the activity can start.
        override fun starting(description: Description) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    /**
     * Starts a ComponentActivity, so it must follow the rule above.
     */
    @get:Rule(order = 1) val compose = createComposeRule()
    /**
     * Compose state, so setting it from a test or through ScreenContent's callbacks recomposes the
     * screen.
     */
    private var route by mutableStateOf("home")

    @Before fun fresh() {
        freshStores()
        // Clears the queue, playback and full-screen player so state from an earlier test cannot
        // show up in this one.
        PlayerStateManager.setQueue(emptyList(), false)
        PlayerStateManager.isPlaying = false
        PlayerStateManager.isFullscreenPlayerVisible = false
    }

    private fun show() = compose.setContent { FentevelTheme { ScreenContent(route, { route }, { route = it }, { route = "back" }, {}) } }
    /**
     * A chart title appearing means the feed has loaded.
     */
    private fun home() { show(); waitFor("Ночной маршрут") }

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Lines TestBackend logs for wave requests, including their query strings.
     */
    private fun waveRequests() = TestBackend.output().lines().filter { it.startsWith("REQ GET /api/yandex/wave?") }
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Тихий Двор is a preferred artist and Mirra Kaye's track is a favourite, so both feed the
     * mix.
     */
    @Test fun feedShowsChartReleasesAndMixOfPreferredAndFavouriteArtists() {
        AppPreferences.finishOnboarding(listOf("Тихий Двор"))
        LibraryRepository.toggleFavorite(Track("ym_1014", "Slow Motion", "Mirra Kaye", ""))
        home()
        // Mix: tracks of Тихий Двор and of the favourite's artist, less the favourite; chart and releases beside it.
        waitFor("Колодец")
        // This title shows twice, once in the mix and once in the chart.
        assertEquals("in the mix and the chart", 2, count("Золотой час"))
        compose.onNodeWithText("Slow Motion").assertDoesNotExist()
        compose.onNodeWithText("Ночь без сна").assertDoesNotExist()
        listOf("В твоём вкусе", "Плейлисты", "Сквозняк", "Shoreline", "Чарт", "Исполнители чарта")
            .forEach { compose.onAllNodesWithText(it)[0].assertExists() }
    }

    @Test fun loadingShowsSpinnerServerDownShowsErrorRowAndRetryLoadsTheFeed() {
        // The stand-in's port answers nothing while the first load waits, then is closed ("server down").
        val port = TestBackend.url.substringAfterLast(':').toInt()
        TestBackend.stop()
        val held = CopyOnWriteArrayList<Socket>()
        // reuseAddress lets the port be bound again right after the backend stops.
        val hold = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)) }
        // Accepts and keeps connections without answering, so the first load hangs and the spinner
        // stays.
        thread(isDaemon = true) { runCatching { while (true) held += hold.accept() } }
        try {
            show()
            compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
            compose.onNodeWithText("Плейлисты").assertDoesNotExist()
            // Closing the listener and every accepted socket makes the pending load fail.
            hold.close()
            held.forEach { it.close() }
            waitFor("Не удалось загрузить главную", substring = true)
            // The error and the spinner's end are two writes from the thread the failure arrived on: wait for the second.
            compose.waitUntil(15_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Ночной маршрут").assertDoesNotExist()
        } finally {
            // Closes again in case the try ended early; closing a closed ServerSocket does
            // nothing.
            hold.close()
            TestBackend.start()
        }
        // After TestBackend restarts, retry must load the feed and drop the error row.
        compose.onNodeWithText("Повторить").performClick()
        waitFor("Ночной маршрут")
        compose.onNodeWithText("Не удалось загрузить главную", substring = true).assertDoesNotExist()
    }

    @Test fun rowTapsPlayInTheirRowAndOpenPlayerAlbumOrArtist() {
        AppPreferences.finishOnboarding(listOf("Тихий Двор"))
        home()
        waitFor("Колодец")
        // A mix track plays within its own row's three tracks and opens the full-screen player.
        compose.onNodeWithText("Колодец").performClick()
        assertEquals("Колодец", PlayerStateManager.currentTrack?.title)
        assertEquals(setOf("Старый сад", "Колодец", "Тёплый снег"), PlayerStateManager.queue.map { it.title }.toSet())
        assertTrue(PlayerStateManager.isFullscreenPlayerVisible)

        compose.onNodeWithText("Бетон и небо").performClick()
        assertEquals("Бетон и небо", PlayerStateManager.currentTrack?.title)
        // A chart track queues the whole chart of 12.
        assertEquals(12, PlayerStateManager.queue.size)

        compose.onNodeWithText("Сквозняк").performClick()
        // A release opens its album route; setting the route back to home shows the feed again for
        // the artist tap.
        assertEquals("album:307", route)
        route = "home"
        waitFor("Полярный Экспресс")
        compose.onNodeWithText("Полярный Экспресс").performClick()
        // An artist opens a route keyed by its name.
        assertEquals("artist:Полярный Экспресс", route)
    }

    @Test fun modesSheetListsTheModesAndItsChoiceIsTheWaveMode() {
        home()
        compose.onNodeWithText("Режимы волны >").performClick()
        waitFor("Настроение волны")
        listOf("Обычная", "Любимое", "Незнакомое", "Спокойное", "Веселое", "Грустное").forEach { compose.onNodeWithText(it).assertExists() }
        // The choice closes the sheet and becomes the current wave mode, id energetic.
        compose.onNodeWithText("Бодрое").performClick()
        compose.waitUntil(10_000) { count("Настроение волны") == 0 }
        assertEquals("energetic", PlayerStateManager.currentWaveMode.id)
        // The wave the play button starts asks for the chosen mood.
        val before = waveRequests().size
        // Counting wave requests beforehand makes the wait catch only the request this tap starts,
        // whose query must ask for active energy.
        compose.onNodeWithContentDescription("Play Wave").performClick()
        compose.waitForIdle()
        compose.waitUntil(15_000) { waveRequests().size > before }
        assertTrue(waveRequests().last().contains("energy=active"))
    }
}
