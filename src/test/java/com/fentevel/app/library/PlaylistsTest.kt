/*
 * Exercises the library playlists through the screen and LibraryRepository together. One case
 * creates a playlist, fills it from history and favourites, plays from it and deletes it. The
 * other exports a playlist to JSON and imports it back through the transfer sheet. Playing tracks
 * first is what fills the history the screen lists.
 */
package com.fentevel.app.library

import com.fentevel.app.ScreenTest
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.network.BackendCatalog
import com.fentevel.app.data.onMain
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 9, jobs 1 and 2: library playlists, favourites and history, and the JSON export read back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class PlaylistsTest : ScreenTest() {
    /**
     * single fails the test if no playlist or more than one has this title.
     */
    private fun playlist(title: String) = LibraryRepository.playlists.single { it.title == title }

    @Test fun createFillAndDeleteAPlaylist() {
        val chart = onMain { BackendCatalog.chart() }
        // Playing two chart tracks fills the history that the library screen lists later.
        onMain { PlayerStateManager.playTrack(chart[0]); PlayerStateManager.playTrack(chart[1]) }
        show("library")

        click("Создать плейлист")
        click("Создать")
        waitFor("Новый плейлист") // an empty name is refused, the dialog stays
        assertTrue(LibraryRepository.playlists.isEmpty())
        // The name is padded with spaces, and the lookup by "Вечер" below shows that it is stored
        // trimmed.
        type(null, "  Вечер ")
        click("Создать")
        val id = playlist("Вечер").id
        // Creating a playlist navigates straight to its page.
        assertEquals("playlist:$id", route)
        waitFor("В плейлисте пока нет треков")

        route = "library"
        click("История")
        waitFor(chart[0].title) // history shows the played tracks, newest first
        waitFor(chart[1].title)
        // History runs newest first, so row 0 is chart[1]; it goes into the playlist, while the
        // favourite button at index 1 marks chart[0], which the next two assertions check.
        tap("Добавить в плейлист", 0)
        click("В «Вечер»")
        tap("Избранное", 1)
        assertEquals(listOf(chart[1].id), LibraryRepository.getTracksForPlaylist(id).map { it.id })
        assertEquals(listOf(chart[0].id), LibraryRepository.favorites.map { it.id })
        click("Избранное")
        waitFor("1 треков")

        click("Плейлисты")
        click("Вечер")
        waitFor(chart[1].title)
        press(chart[1].title) // a row tap plays the track
        assertEquals(chart[1].id, PlayerStateManager.currentTrack?.id)
        tap("Убрать из плейлиста")
        waitFor("В плейлисте пока нет треков")
        // Deleting from the management menu needs a confirmation and then returns the route to the
        // library.
        tap("Управление")
        waitFor("Удалить плейлист?")
        click("Удалить")
        assertEquals("library", route)
        assertTrue(LibraryRepository.playlists.none { it.id == id })
    }

    /**
     * An export followed by an import yields a second playlist of the same title; the route check
     * ties first() to the playlist the import opened, and the tracks come back in their original
     * order.
     */
    @Test fun exportedPlaylistImportsBackWithTitleAndTracks() {
        val chart = onMain { BackendCatalog.chart() }
        val source = LibraryRepository.createPlaylist("Дорога")
        chart.take(3).forEach { LibraryRepository.addTrackToPlaylist(source.id, it) }
        val file = File(context.cacheDir, "export.json").apply { delete() }
        files.next = document(file)
        show("playlist:${source.id}")

        tap("Экспорт плейлиста")
        // The export file name is the playlist title followed by .fentevel.json.
        assertEquals("Дорога.fentevel.json", launched.last())
        // Writing is asynchronous, so the import starts only after the file has content.
        step { file.length() > 0 }

        route = "library"
        click("Перенести")
        click("Выбрать файл экспорта")
        waitFor("Найдено: 3 · Не найдено: 0")
        click("Добавить в библиотеку (3)")
        val copy = LibraryRepository.playlists.first()
        assertEquals("playlist:${copy.id}", route)
        assertEquals("Дорога", copy.title)
        assertEquals(chart.take(3).map { it.id }, LibraryRepository.getTracksForPlaylist(copy.id).map { it.id })
    }
}
