/*
 * Checks that the transfer sheet matches tracks against the catalog, both from pasted "artist —
 * title" lines and from a CSV file. Found tracks are saved as a new playlist in their input order,
 * while lines that are not found are listed. A CSV with an unclosed quote is reported as an error
 * instead of being matched.
 */
package com.fentevel.app.library

import com.fentevel.app.ScreenTest
import com.fentevel.app.core.data.LibraryRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 9, job 3: the transfer sheet matches pasted lines and CSV files in the catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class TransferTest : ScreenTest() {
    @Test fun pastedLinesShowFoundAndMissingAndSaveTheFound() {
        show("library")
        click("Перенести")
        type("Плейлист или список треков", "Северный Ветер — Пять ветров\nNeon Harbor — Glass City\nНикто — Ничего")
        click("Найти треки")
        // Two of the three lines exist in the catalog; the missing line is shown as it was typed.
        waitFor("Найдено: 2 · Не найдено: 1")
        waitFor("Никто — Ничего")
        click("Добавить в библиотеку (2)")
        val saved = LibraryRepository.playlists.single()
        assertEquals("playlist:${saved.id}", route)
        assertEquals(listOf("Пять ветров", "Glass City"), LibraryRepository.getTracksForPlaylist(saved.id).map { it.title })
    }

    @Test fun csvFileWithArtistAndTrackColumnsAndABrokenOne() {
        val csv = File(context.cacheDir, "list.csv")
        // The header names Artist and Track Name columns, and the second row quotes both fields,
        // so quoted and unquoted rows must both match.
        csv.writeText("Artist,Track Name\nСеверный Ветер,Пять ветров\n\"Neon Harbor\",\"Glass City\"\n")
        files.next = document(csv)
        show("library")
        click("Перенести")
        click("Выбрать файл экспорта")
        waitFor("Найдено: 2 · Не найдено: 0")

        // The quote opened before the artist is never closed, which the parser reports instead of
        // matching anything.
        type("Плейлист или список треков", "artist,track\n\"Северный Ветер,Пять ветров\n")
        click("Найти треки")
        waitFor("CSV содержит незакрытые кавычки")
    }
}
