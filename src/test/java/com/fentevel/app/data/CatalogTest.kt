/*
 * Checks the catalog side of the client, FentevelApiClient and BackendCatalog, against
 * TestBackend's fixed data. It covers chart and release caching, search per source, catalog
 * entries by kind, artist detail, lyrics, wave tracks and feedback, the health check, and
 * rewriting of development media URLs. Each test starts from freshStores, so the server setting
 * points at TestBackend. Cache hits are told apart from network loads by counting request lines in
 * TestBackend's output through served.
 */
package com.fentevel.app.data

import com.fentevel.app.TestBackend
import com.fentevel.app.core.model.DEFAULT_WAVE_MODES
import com.fentevel.app.core.model.MusicSource
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.BackendCatalog
import com.fentevel.app.core.network.FentevelApiClient
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @Before
    fun setUp() { freshStores() }

    /** Times the stand-in served GET [path]; its log line follows the answer. */
    private fun served(path: String): Int {
        // Gives the log line of a request just answered time to be written before counting.
        Thread.sleep(300)
        // The trailing space after the path keeps longer paths that share the prefix out of the
        // count.
        return TestBackend.output().lines().count { it.startsWith("REQ GET $path ") }
    }

    @Test
    fun chartAndReleasesLoadAndRepeatFromTheCacheUnlessForced() = runBlocking {
        val chart = FentevelApiClient.getChartTracks()
        // The chart holds 12 tracks, ranked from 1.
        assertEquals(12, chart.size)
        assertEquals("Ночной маршрут", chart[0].title)
        assertEquals(1, chart[0].rank)
        // Release ids come in the order the server lists them.
        assertEquals(listOf("307", "308", "306", "305"), FentevelApiClient.getReleases().map { it.id })
        val loads = served("/api/yandex/chart")
        // A repeat call is answered from the cache: the served count stays the same.
        assertEquals(chart, FentevelApiClient.getChartTracks())
        assertEquals(loads, served("/api/yandex/chart"))
        // forceRefresh bypasses the cache and adds exactly one request.
        FentevelApiClient.getChartTracks(forceRefresh = true)
        assertEquals(loads + 1, served("/api/yandex/chart"))
        // BackendCatalog.chart gives the same tracks in the same order.
        assertEquals(chart.map { it.id }, BackendCatalog.chart().map { it.id })
    }

    @Test
    fun searchFindsTracksInBothSources() = runBlocking {
        val found = BackendCatalog.search("фонари", MusicSource.YANDEX)
        assertTrue(found.isNotEmpty())
        // Matching ignores case and looks at both title and artist.
        assertTrue(found.all { "фонари" in (it.title + it.artist).lowercase() })
        val remix = BackendCatalog.search("remix", MusicSource.SOUNDCLOUD).single()
        assertEquals(MusicSource.SOUNDCLOUD, remix.source)
        // SoundCloud audio is played through TestBackend's stream endpoint, not a direct link.
        assertTrue(remix.audioUrl.startsWith("${TestBackend.url}/api/soundcloud/stream/"))
        // limit caps the result count, here to one of several matches.
        assertEquals(1, FentevelApiClient.searchTracks("фонари", limit = 1).size)
        assertTrue(BackendCatalog.search("щщщ", MusicSource.YANDEX).isEmpty())
    }

    @Test
    fun catalogEntriesByKind() = runBlocking {
        // entries maps fields per kind: an artist's id and title, an album's owner and subtitle, a
        // playlist's raw link.
        val artist = BackendCatalog.entries("ветер", "artist").single()
        assertEquals("201" to "Северный Ветер", artist.id to artist.title)
        val album = BackendCatalog.entries("пять", "album").single()
        assertEquals("302" to "Северный Ветер", album.owner to album.subtitle)
        val playlist = BackendCatalog.entries("акустика", "playlist").single()
        assertEquals("https://music.yandex.ru/users/music.lover/playlists/1002", playlist.raw)
    }

    @Test
    fun artistDetailOfKnownArtistAndNullForUnknown() = runBlocking {
        val artist = FentevelApiClient.getArtistDetail("Северный Ветер")!!
        assertEquals(listOf("рок", "инди"), artist.genres)
        assertEquals(812400, artist.monthlyListeners)
        assertEquals(listOf("ym_1001", "ym_1002", "ym_1003"), artist.popularTracks.map { it.id })
        assertEquals(listOf("307", "302"), artist.albums.map { it.id })
        assertNull(FentevelApiClient.getArtistDetail("Нет такого артиста"))
    }

    @Test
    fun lyricsSyncedWithWordsPlainAndNone() = runBlocking {
        // Synced lyrics come as four lines, sorted by time, each split into words with their own
        // start times in milliseconds.
        val synced = BackendCatalog.lyrics(Track("ym_1001", "Пять ветров", "Северный Ветер", "", 214000))
        assertEquals(4, synced.size)
        assertEquals("Пять ветров над рекой", synced[0].text)
        assertEquals(listOf("Пять", "ветров", "над", "рекой"), synced[0].words.map { it.text })
        assertEquals(listOf(500L, 1000L, 1600L, 2000L), synced[0].words.map { it.startMs })
        assertEquals(synced.sortedBy { it.timeMs }, synced)
        // Plain lyrics keep the text but have time 0 and no words on every line.
        val plain = BackendCatalog.lyrics(Track("ym_1010", "Старый сад", "Тихий Двор", "", 254000))
        assertEquals("Старый сад у реки", plain[0].text)
        assertTrue(plain.all { it.timeMs == 0L && it.words.isEmpty() })
        // An unknown song gives an empty list rather than an error.
        assertTrue(BackendCatalog.lyrics(Track("x", "Нет такой песни", "Никто", "")).isEmpty())
        // The answer itself and its first candidate are the same text: one variant.
        assertEquals(1, FentevelApiClient.getLyricsVariants("Северный Ветер", "Пять ветров", 214000).size)
    }

    @Test
    fun waveTracksForStationAndModeAndFeedback() = runBlocking {
        val calm = DEFAULT_WAVE_MODES.first { it.id == "calm" }
        // Asks for three tracks of station artist:201 with the calm mode's settings. The track
        // passed first, 1001, does not come back as ym_1001, and every track carries a batch id.
        val wave = FentevelApiClient.getWaveTracks("1001", 3, "artist:201", calm.diversity, calm.energy, calm.mood)
        assertEquals(3, wave.size)
        assertEquals("ym_1002", wave[0].id)
        assertTrue(wave.none { it.id == "ym_1001" } && wave.all { it.batchId.isNotEmpty() })
        // The feedback reaches the server log with its type and track id.
        FentevelApiClient.sendWaveFeedback("like", "1004")
        val sent = BackendCatalog.request("/api/yandex/wave/feedback/log").asJsonArray.last().asJsonObject
        assertEquals("like" to "1004", sent["type"].asString to sent["trackId"].asString)
    }

    @Test
    fun healthCheckSetsStateWhenUpAndWhenDown() = runBlocking {
        // checkHealth both returns the result and updates isBackendOnline and serverMessage.
        assertTrue(FentevelApiClient.checkHealth())
        assertTrue(FentevelApiClient.isBackendOnline)
        assertEquals("Fentevel backend работает", FentevelApiClient.serverMessage)
        TestBackend.stop()
        try {
            // With the server stopped, all three report the failure.
            assertFalse(FentevelApiClient.checkHealth())
            assertFalse(FentevelApiClient.isBackendOnline)
            assertTrue(FentevelApiClient.serverMessage.startsWith("Ошибка бэкенда"))
        } finally { TestBackend.start() }
    }

    @Test
    fun developmentMediaUrlsPointAtTheCurrentServer() {
        // A media URL on the development host is rebased onto TestBackend.url with path and query
        // kept; an external URL stays unchanged.
        val raw = JsonParser.parseString("""[{"id":"ym_1","url":"http://localhost:3001/api/yandex/stream/1?q=1"},{"id":"ym_2","url":"https://cdn.example.org/2.mp3"}]""")
        val tracks = BackendCatalog.tracks(raw)
        assertEquals("${TestBackend.url}/api/yandex/stream/1?q=1", tracks[0].audioUrl)
        assertEquals("https://cdn.example.org/2.mp3", tracks[1].audioUrl)
    }
}
