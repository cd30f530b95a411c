/*
 * Drives the search screen through RouteTest's route map. It checks debounced typing, the category
 * chips and the source toggle, the empty and error states, and where results lead. Requests are
 * counted from the backend's log lines, so a test can prove how many searches were sent. One test
 * takes manual control of the compose clock to hold the debounce, then hands control back.
 */
package com.fentevel.app.search

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.fentevel.app.TestBackend
import com.fentevel.app.core.media.PlayerStateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 8, jobs 1 and 2: the search screen against the stand-in, shown through the app's route map. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class SearchTest : RouteTest() {
    /**
     * Counts search requests the backend has logged so far, so a test compares counts before and
     * after.
     */
    private fun searches() = TestBackend.output().lines().count { it.startsWith("REQ GET /api/search?") }
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)
    private fun chip(label: String) = compose.onNodeWithText(label).performClick()

    @Test fun typingSearchesOnceItPausesAndShowsTracks() {
        show("search")
        val before = searches()
        // Stops the clock from advancing on its own, so only the explicit 200 ms steps pass.
        compose.mainClock.autoAdvance = false
        type("Тёп")
        compose.mainClock.advanceTimeBy(200)
        type("Тёплый")
        compose.mainClock.advanceTimeBy(200)
        // 200 ms after the last keystroke no request has gone out, so the debounce must exceed 200
        // ms.
        assertEquals("nothing is sent while typing", before, searches())
        compose.mainClock.autoAdvance = true
        waitFor("Тёплый снег")
        // Both inputs together produce exactly one request.
        compose.waitUntil(5_000) { searches() == before + 1 }
    }

    @Test fun chipsAndSoundCloudChangeWhatIsSearched() {
        show("search")
        type("Тихий")
        waitFor("Колодец")
        chip("Артисты")
        waitFor("фолк, акустика")
        // The artist chip shows artists only, so the track result is gone.
        compose.onNodeWithText("Колодец").assertDoesNotExist()
        type("снег")
        compose.onNodeWithContentDescription("SoundCloud").performClick()
        waitFor("Тёплый снег (live)")
        compose.onNodeWithText("Тёплый снег").assertDoesNotExist()
        // Switching to the other source hides the categories and the first source's tracks.
        compose.onNodeWithText("Артисты").assertDoesNotExist()
    }

    @Test fun noMatchShowsEmptyState() {
        show("search")
        type("жжжщщщ")
        waitFor("Ничего не найдено")
    }

    @Test fun serverDownShowsError() {
        show("search")
        TestBackend.stop()
        try {
            type("Тихий")
            // Matches part of the connection error text, because the full message is not fixed.
            waitFor("connect", substring = true)
            compose.onNodeWithText("Ничего не найдено").assertDoesNotExist()
        } finally {
            TestBackend.start()
        }
    }

    @Test fun trackResultPlaysWithTheResultsAsQueueAndOpensPlayer() {
        show("search")
        type("Тихий")
        waitFor("Колодец")
        compose.onNodeWithText("Колодец").performClick()
        assertEquals("Колодец", PlayerStateManager.currentTrack?.title)
        // A tapped result plays with every track result queued, in order.
        assertEquals(listOf("Старый сад", "Колодец", "Тёплый снег"), PlayerStateManager.queue.map { it.title })
        assertTrue(PlayerStateManager.isFullscreenPlayerVisible)
    }

    @Test fun artistAndAlbumResultsOpenTheirPages() {
        show("search")
        chip("Артисты")
        type("Тихий")
        waitFor("Тихий Двор")
        compose.onNodeWithText("Тихий Двор").performClick()
        assertEquals("artist:Тихий Двор", route)
        waitFor("Популярные треки")

        show("search")
        chip("Альбомы")
        type("Тихий")
        waitFor("Старый сад")
        compose.onNodeWithText("Старый сад").performClick()
        assertEquals("album:304", route)
        waitFor("Колодец")
    }

    @Test fun playlistResultOpensTransferSheetWithItsLink() {
        show("search")
        chip("Плейлисты")
        type("Вечерний")
        waitFor("Вечерний город")
        compose.onNodeWithText("Вечерний город").performClick()
        // The playlist's transfer sheet shows its web link.
        waitFor("https://music.yandex.ru/users/fentevel.radio/playlists/1001")
    }
}
