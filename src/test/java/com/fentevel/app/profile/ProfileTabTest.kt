/*
 * Exercises the profile tab: renaming, picking an avatar, listening totals per period, and the
 * empty and filled states of the favourite-artists and recent-tracks rows. The listening stats are
 * seeded by hand before the screen is shown, so the all-time and 7-day figures differ by a known
 * hour. Later steps change the library on the main thread and wait for the screen to recompose.
 */
package com.fentevel.app.profile

import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fentevel.app.ScreenTest
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.data.ListeningStats
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.data.onMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 12, job 1: the profile tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class ProfileTabTest : ScreenTest() {
    @Test
    fun nameStatsPeriodsArtistsAndRecentTracks() {
        // One hour today and one in 2020: all time shows two hours, the 7-day chip one.
        ListeningStats.tracks.clear(); ListeningStats.days.clear()
        // Records one hour for the song today.
        ListeningStats.record(song, 3_600_000)
        // Adds a second hour on a day far outside any recent period.
        ListeningStats.days["2020-01-01"] = mapOf(song.id to 3_600_000L)
        // Sets the track's total to both hours, so all time shows "2 ч 0 мин" and the 7-day chip
        // shows only today's hour.
        ListeningStats.tracks[song.id] = ListeningStats.tracks.getValue(song.id).copy(milliseconds = 7_200_000)
        show("profile")

        click("Редактировать")
        // A name of spaces alone must leave Save disabled, so blank names are refused.
        type(null, "   ")
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()
        type(null, "Слушатель")
        click("Сохранить")
        waitFor("Слушатель")
        assertEquals("Слушатель", AppPreferences.profileName)

        val avatar = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        // Queues the URI that the next file pick returns.
        files.next = avatar
        tap("Добавить аватар")
        assertEquals(avatar.toString(), AppPreferences.avatarUri)

        compose.onNodeWithText("Прослушано треков").assertExists()
        compose.onNodeWithText("2 ч 0 мин").assertExists()
        click("7 дней")
        compose.onNodeWithText("1 ч 0 мин").assertExists()
        compose.onNodeWithText("Последние 7 дней · 1 треков за выбранный период").assertExists()

        compose.onNodeWithText("Добавьте треки в избранное, и здесь появятся их исполнители").assertExists()
        compose.onNodeWithText("Здесь появятся треки, которые вы слушали").assertExists()
        // Library changes go through onMain because the repository is touched on the main thread.
        onMain { LibraryRepository.recordPlayed(song) }
        press(song.title)
        assertEquals(song.id, PlayerStateManager.currentTrack?.id)

        onMain { LibraryRepository.toggleFavorite(song) }
        // The favourite artists' row comes before the recent track naming the artist too.
        val artist = hasText(song.artist) and hasClickAction()
        // Waits until both the favourite-artist row and the recent track show a clickable artist
        // name.
        step { compose.onAllNodes(artist).fetchSemanticsNodes().size == 2 }
        // Index 0 is the favourite-artists row, because it is composed above the recent tracks.
        compose.onAllNodes(artist)[0].performClick()
        step()
        assertEquals("artist:${song.artist}", route)
        waitFor("Популярные треки")
    }
}
