/*
 * Shows the artist and album routes through RouteTest's route map and checks their content against
 * the test backend. Tests tap play, wave, favourite and back, then read the resulting player
 * state, library state or recorded route. The wave test instead reads the backend's request log,
 * because the player acts on the main looper. Server failure is simulated by stopping the backend
 * and always restarting it in a finally block.
 */
package com.fentevel.app.search

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fentevel.app.TestBackend
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.data.waitFor
import com.fentevel.app.core.media.PlayerStateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 8, jobs 3 and 4: the artist page and the album page against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ArtistAlbumTest : RouteTest() {
    /**
     * Playing from the artist page queues the popular tracks, starts the first one and opens the
     * full-screen player.
     */
    @Test fun artistPageShowsItsContentAndPlayPlaysThePopularTracks() {
        show("artist:Северный Ветер")
        waitFor("Популярные треки")
        listOf("Северный Ветер", "рок · инди", "812.4K слушателей в месяц", "Сквозняк", "Альбомы")
            .forEach { compose.onAllNodesWithText(it).onFirst().assertExists() }
        compose.onNodeWithText("Играть").performClick()
        // The test backend lists three popular tracks for this artist.
        assertEquals(3, PlayerStateManager.queue.size)
        assertTrue(PlayerStateManager.queue.all { it.artist == "Северный Ветер" })
        assertEquals(PlayerStateManager.queue.first().id, PlayerStateManager.currentTrack?.id)
        assertTrue(PlayerStateManager.isFullscreenPlayerVisible)
    }

    @Test fun waveButtonStartsTheFirstTracksWave() {
        show("artist:Северный Ветер")
        waitFor("Популярные треки")
        compose.onNodeWithText("Моя волна").performClick()
        // The player works on the main looper, which the compose rule does not run by itself.
        waitFor(15) { TestBackend.output().lines().any { it.startsWith("REQ GET /api/yandex/wave?") && Regex("station=track(:|%3A)1001").containsMatchIn(it) } }
        assertTrue(PlayerStateManager.isWaveMode)
        assertFalse(PlayerStateManager.isPersonalWave)
    }

    @Test fun heartTogglesTheFavourite() {
        show("artist:Северный Ветер")
        waitFor("Популярные треки")
        // Starts from the current favourite state, so two taps must return to it whatever it was.
        val was = LibraryRepository.isFavorite("ym_1001")
        compose.onAllNodesWithContentDescription("Избранное").onFirst().performClick()
        assertEquals(!was, LibraryRepository.isFavorite("ym_1001"))
        compose.onAllNodesWithContentDescription("Избранное").onFirst().performClick()
        assertEquals(was, LibraryRepository.isFavorite("ym_1001"))
    }

    @Test fun unknownArtistOrServerDownShowsNotFound() {
        show("artist:Нет такого")
        waitFor("Исполнитель не найден")
        // The backend is restarted in finally, so later tests still reach it even if this wait
        // fails.
        TestBackend.stop()
        try {
            show("artist:Северный Ветер")
            waitFor("Не удалось загрузить данные об артисте \"Северный Ветер\"")
        } finally {
            TestBackend.start()
        }
    }

    @Test fun albumPageListsPlaysOpensArtistAndGoesBack() {
        show("album:304")
        waitFor("Колодец")
        compose.onNodeWithText("Колодец").performClick()
        assertEquals("Колодец", PlayerStateManager.currentTrack?.title)
        // Tapping one album track queues the whole album in order and starts the tapped track.
        assertEquals(listOf("Старый сад", "Колодец", "Тёплый снег"), PlayerStateManager.queue.map { it.title })
        compose.onAllNodesWithText("Тихий Двор").onFirst().performClick()
        assertEquals("artist:Тихий Двор", route)

        show("album:304")
        waitFor("Колодец")
        compose.onNodeWithContentDescription("Назад").performClick()
        // goBack sets the route to "back".
        assertEquals("back", route)
    }

    @Test fun unknownAlbumShowsNotFound() {
        show("album:999")
        // An unknown album id shows the not-found text.
        waitFor("Альбом не найден")
    }
}
