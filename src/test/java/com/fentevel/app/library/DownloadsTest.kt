/*
 * Drives the downloads screen and the offline store together: a weekly download of two tracks is
 * listed, survives a reload of the store, plays from its local file, exports byte for byte and is
 * deleted. A second case covers a failed download. Each step checks both what the screen shows and
 * what OfflineDownloads holds, so the screen and the store must stay in step.
 */
package com.fentevel.app.library

import android.app.DownloadManager
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import com.fentevel.app.ScreenTest
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.data.OfflineDownloads
import com.fentevel.app.core.model.Track
import com.fentevel.app.data.forgetPrefs
import com.fentevel.app.data.newUser
import com.fentevel.app.data.onMain
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 9, job 4: downloads from the weekly download, offline playback, export to a picked file and delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class DownloadsTest : ScreenTest() {
    @Test fun weeklyDownloadIsListedPlayedLocallyExportedAndDeleted() {
        show("downloads")
        waitFor("Скачанных треков пока нет")

        newUser()
        // Destructuring into two names below needs at least two entries, so the weekly download is
        // asked for exactly two tracks.
        onMain { AccountRepository.downloadWeekly(2) }
        val (first, second) = OfflineDownloads.entries
        waitFor(first.track.title)
        waitFor(second.track.title)
        // Every entry must have finished successfully and have a file of more than 44 bytes on
        // disk before the reload is checked.
        assertTrue(OfflineDownloads.entries.all { it.status == DownloadManager.STATUS_SUCCESSFUL && File(it.file).length() > 44 })
        forgetPrefs(OfflineDownloads)
        OfflineDownloads.init(context) // kept across a restart
        assertEquals(listOf(first, second), OfflineDownloads.entries)
        // Once downloaded, the playable track points at the local file URI rather than a network
        // address.
        assertEquals(Uri.fromFile(File(first.file)).toString(), OfflineDownloads.playable(first.track)?.audioUrl)

        // The target is deleted first, so a leftover file from an earlier run cannot pass the byte
        // comparison below.
        val target = File(context.cacheDir, "picked.wav").apply { delete() }
        files.next = document(target)
        tap("Экспорт")
        // The suggested export name joins artist and title with a dash and keeps the .wav
        // extension.
        assertEquals("${first.track.artist} — ${first.track.title}.wav", launched.last())
        // The copy finishes asynchronously, so the bytes are compared only after the saved
        // notification appears.
        step { NotificationHistory.events.any { it.title == "Файл сохранён" } }
        assertArrayEquals(File(first.file).readBytes(), target.readBytes())

        tap("Удалить")
        waitFor("Удалить скачанный трек?")
        // Deleting needs confirming in a dialog, and only then are the screen row, the entry, the
        // file and the playable mapping all gone.
        click("Удалить")
        compose.onNodeWithText(first.track.title).assertDoesNotExist()
        assertEquals(listOf(second), OfflineDownloads.entries)
        assertFalse(File(first.file).exists())
        assertEquals(null, OfflineDownloads.playable(first.track))
    }

    /**
     * A 404 from the backend makes save throw with the track title and status, yet the entry stays
     * in the store marked STATUS_FAILED with no file, and the screen refuses to export it without
     * launching a picker.
     */
    @Test fun failedDownloadStaysMarkedAndCannotBeExported() {
        val missing = Track(id = "ym_999", title = "Пропавший", artist = "Никто", coverUrl = "", yandexId = "999")
        val error = runCatching { onMain { OfflineDownloads.save(missing) } }.exceptionOrNull()
        assertEquals("Не удалось скачать «Пропавший»: 404", error?.message)
        val entry = OfflineDownloads.entries.single()
        assertEquals(DownloadManager.STATUS_FAILED, entry.status)
        assertFalse(File(entry.file).exists())

        show("downloads")
        waitFor("Не удалось скачать")
        tap("Экспорт")
        waitFor("Трек ещё не скачан")
        assertTrue(launched.isEmpty())
    }
}
