/*
 * Central backend client held as a singleton: it keeps the host URL and Compose-observable status
 * fields, one shared OkHttp client, and in-memory caches for chart tracks and releases. Chart and
 * release methods fetch JSON from the host, map loosely typed maps into models with fallbacks, and
 * return the last cached list on any failure. Wave, feedback and artist calls move to the IO
 * dispatcher and delegate to request helpers, while search delegates to BackendCatalog. Lyrics
 * methods query a lyrics endpoint through BackendCatalog and turn LRC or plain text into LyricLine
 * lists, dropping credit and link lines first.
 */
package com.fentevel.app.core.network

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fentevel.app.core.backend.checkHealthRequest
import com.fentevel.app.core.backend.getArtistDetailRequest
import com.fentevel.app.core.backend.getWaveTracksRequest
import com.fentevel.app.core.backend.sendWaveFeedbackRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.model.Album
import com.fentevel.app.core.model.ArtistDetail
import com.fentevel.app.core.model.LyricLine
import com.fentevel.app.core.model.MusicSource
import com.fentevel.app.core.model.Track
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Kotlin object, so the host, status fields, caches and HTTP client are one process-wide instance
 * shared by every caller.
 */
object FentevelApiClient {
    // Base URL of the backend
    var hostUrl by mutableStateOf("https://api.backend.example")

    /**
     * Starts false; in this object it is written only by checkHealth's failure branch.
     */
    var isBackendOnline by mutableStateOf(false)

    /**
     * Initial status text, replaced by checkHealth's failure branch with an error text carrying
     * the exception message.
     */
    var serverMessage by mutableStateOf("Не проверен")

    /**
     * When the target type is Map<String, Any>, Gson reads JSON numbers as Double, which is why
     * numeric fields below are read through Number.
     */
    internal val gson = Gson()
    /**
     * Both caches are empty until a fetch succeeds; a non-empty cache is returned instead of
     * fetching, and either cache is the fallback whenever its fetch fails.
     */
    var cachedChartTracks: List<Track> = emptyList()
    var cachedReleases: List<Album> = emptyList()

    /**
     * The account interceptor runs on every request made with this client; connecting gives up
     * after 5 s, and reads wait up to 45 s.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AccountRepository.interceptor)
        .connectTimeout(5L, TimeUnit.SECONDS)
        .readTimeout(45L, TimeUnit.SECONDS)
        .build()

    /**
     * Passes the URL with the current hostUrl to backendMediaUrl, so the result follows host
     * changes.
     */
    fun normalizeUrl(url: String): String = backendMediaUrl(url, hostUrl)

    /**
     * Returns the health helper's result; any exception instead marks the backend offline, stores
     * the message (or a fallback word when the message is null) and returns false.
     */
    suspend fun checkHealth(): Boolean = withContext(Dispatchers.IO) {
        try {
            checkHealthRequest()
        } catch (e: Exception) {
            isBackendOnline = false
            serverMessage = "Ошибка бэкенда: ${e.message ?: "таймаут"}"
            false
        }
    }

    /**
     * An empty cache never short-circuits, so a successful but empty chart is refetched on each
     * call; forceRefresh skips the cache but still returns the old list if the fetch fails.
     */
    suspend fun getChartTracks(forceRefresh: Boolean = false): List<Track> = withContext(Dispatchers.IO) {
        if (!forceRefresh && cachedChartTracks.isNotEmpty()) {
            return@withContext cachedChartTracks
        }

        try {
            val request = Request.Builder().url("$hostUrl/api/yandex/chart").build()
            // Blocking execute runs on the IO dispatcher; use closes the response on every return
            // path, including the early returns.
            val response = client.newCall(request).execute()

            response.use { res ->
                if (!res.isSuccessful) return@withContext cachedChartTracks

                val json = res.body?.string() ?: return@withContext cachedChartTracks
                // The TypeToken subclass keeps the generic list type at runtime so Gson builds a
                // list of maps.
                val listType = object : TypeToken<List<Map<String, Any>>>() {}.type
                val rawList: List<Map<String, Any>> = gson.fromJson(json, listType)

                // Fallbacks per item: a missing id becomes ym_ plus its position, the cover tries
                // cover then coverArt then a fixed image, a missing duration becomes 180000 ms,
                // and rank is 1-based, so the third item gets rank 3 and, without an id, id ym_2.
                val tracks = rawList.mapIndexed { index, item ->
                    Track(
                        id = item["id"]?.toString() ?: "ym_$index",
                        title = item["title"]?.toString() ?: "Без названия",
                        artist = item["artist"]?.toString() ?: "Неизвестный исполнитель",
                        coverUrl = item["cover"]?.toString() ?: (item["coverArt"]?.toString() ?: "https://avatars.yandex.net/get-music-content/9859551/8782ee20.a.25890832-1/400x400"),
                        durationMs = (item["durationMs"] as? Number)?.toLong() ?: 180_000L,
                        audioUrl = normalizeUrl(item["url"]?.toString() ?: ""),
                        source = MusicSource.YANDEX,
                        rank = index + 1
                    )
                }

                // The cache is replaced only after the whole list has mapped, so a parse or cast
                // error leaves the previous cache intact.
                cachedChartTracks = tracks
                tracks
            }
        } catch (e: Exception) {
            // Network, parse and cast errors are logged and surface to callers as the old,
            // possibly empty, list.
            e.printStackTrace()
            cachedChartTracks
        }
    }

    /**
     * Forwards every filter unchanged; the defaults ask for 8 batches from the user:onyourwave
     * station with no queue ids.
     */
    suspend fun getWaveTracks(
        queueIds: String = "",
        batches: Int = 8,
        station: String = "user:onyourwave",
        diversity: String = "default",
        energy: String = "all",
        mood: String = "all"
    ): List<Track> = withContext(Dispatchers.IO) {
        getWaveTracksRequest(
            batches = batches,
            station = station,
            queueIds = queueIds,
            diversity = diversity,
            energy = energy,
            mood = mood
        )
    }

    /**
     * Any result of the feedback helper is discarded, while an exception it throws reaches the
     * caller.
     */
    suspend fun sendWaveFeedback(type: String, trackId: String, totalPlayedSeconds: Int = 0) {
        withContext(Dispatchers.IO) {
            sendWaveFeedbackRequest(type, trackId, totalPlayedSeconds)
        }
    }

    suspend fun getArtistDetail(artistName: String): ArtistDetail? = withContext(Dispatchers.IO) {
        getArtistDetailRequest(artistName)
    }

    /**
     * Unlike the other calls it does not switch dispatcher; threading is left to
     * BackendCatalog.search.
     */
    suspend fun searchTracks(query: String, source: MusicSource = MusicSource.YANDEX, limit: Int = 20): List<Track> =
        BackendCatalog.search(query, source, limit)

    /**
     * Same caching and fallback rules as getChartTracks, applied to cachedReleases.
     */
    suspend fun getReleases(forceRefresh: Boolean = false): List<Album> = withContext(Dispatchers.IO) {
        if (!forceRefresh && cachedReleases.isNotEmpty()) {
            return@withContext cachedReleases
        }

        try {
            val request = Request.Builder().url("$hostUrl/api/releases").build()
            val response = client.newCall(request).execute()

            response.use { res ->
                if (!res.isSuccessful) return@withContext cachedReleases

                val json = res.body?.string() ?: return@withContext cachedReleases
                val listType = object : TypeToken<List<Map<String, Any>>>() {}.type
                val rawList: List<Map<String, Any>> = gson.fromJson(json, listType)

                // Id tries id, then albumId, then rel_ plus position; covers given in m1000x1000
                // form are requested at 400x400 instead.
                val releases = rawList.mapIndexed { index, item ->
                    val rawCover = item["cover"]?.toString() ?: "https://avatars.yandex.net/get-music-content/9859551/8782ee20.a.25890832-1/400x400"
                    Album(
                        id = item["id"]?.toString() ?: item["albumId"]?.toString() ?: "rel_$index",
                        title = item["title"]?.toString() ?: "Релиз",
                        artist = item["artist"]?.toString() ?: "Артист",
                        coverUrl = rawCover.replace("m1000x1000", "400x400"),
                        source = MusicSource.YANDEX
                    )
                }

                cachedReleases = releases
                releases
            }
        } catch (e: Exception) {
            e.printStackTrace()
            cachedReleases
        }
    }

    /**
     * Duration goes as seconds and only when positive, so 215000 ms becomes "215.0". Synced lyrics
     * win over plain ones, missing or JSON-null fields count as blank, and blank both ways gives
     * an empty list.
     */
    suspend fun getLyrics(artist: String, title: String, durationMs: Long = 0L): List<LyricLine> {
        val params = mutableMapOf(
            "artist" to artist,
            "title" to title
        )
        if (durationMs > 0L) {
            params["duration"] = (durationMs / 1000.0).toString()
        }
        // asJsonObject throws when the response is not a JSON object, and that exception
        // propagates to the caller.
        val data = BackendCatalog.request("/api/lyrics", params).asJsonObject
        val synced = data.get("syncedLyrics")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val plain = data.get("plainLyrics")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        return when {
            synced.isNotBlank() -> parseLrcLyrics(synced)
            plain.isNotBlank() -> parsePlainLyrics(plain)
            else -> emptyList()
        }
    }

    /**
     * Duration is always sent, so 0 ms goes as "0.0", together with the request for candidates.
     */
    suspend fun getLyricsVariants(artist: String, title: String, durationMs: Long): List<Pair<String, List<LyricLine>>> {
        val params = mapOf(
            "artist" to artist,
            "title" to title,
            "duration" to (durationMs / 1000.0).toString(),
            "candidates" to "true"
        )
        val data = BackendCatalog.request("/api/lyrics", params).asJsonObject
        val candidates = mutableListOf<JsonObject>()
        // The top-level answer is the first variant, followed by each object in its candidates
        // array; non-object entries are skipped.
        candidates.add(data)
        data.getAsJsonArray("candidates")?.forEach { element ->
            if (element.isJsonObject) candidates.add(element.asJsonObject)
        }
        return candidates.mapNotNull { json ->
            val found = json.get("found")?.takeUnless { it.isJsonNull }?.asBoolean ?: true
            if (!found) return@mapNotNull null
            
            val synced = json.get("syncedLyrics")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            val plain = json.get("plainLyrics")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            val lyrics = if (synced.isNotBlank()) parseLrcLyrics(synced) else parsePlainLyrics(plain)
            val source = json.get("source")?.takeUnless { it.isJsonNull }?.asString ?: "Автоматически"
            if (lyrics.isNotEmpty()) source to lyrics else null
        }.distinctBy { it.second }
    }

    private fun parseLrcLyrics(rawLrc: String): List<LyricLine> {
        // LRC parsing with metadata filtering
        val lineRegex = Regex("^\\[(\\d+):(\\d+(?:\\.\\d+)?)\\](.*)$")
        val rawLines = rawLrc.lines()
        
        val tempLines = mutableListOf<LyricLine>()
        for (raw in rawLines) {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) continue

            // Filter out metadata and ad lines
            val lower = trimmed.lowercase()
            // Checked on the whole trimmed line before timestamp parsing, so a lyric line that
            // merely contains one of these substrings is dropped too.
            val isMetadata = lower.contains("lrcgenerator") || lower.contains("generator") || 
                             lower.contains("www.") || lower.contains("http://") || 
                             lower.contains("https://") || lower.contains(".com") || 
                             lower.contains(".ru") || lower.contains(".net") ||
                             lower.contains("rentanadviser") || lower.contains("lrc-maker") || 
                             lower.contains("generated by") || lower.contains("sync by") || 
                             lower.contains("synced by") || lower.contains("lyrics by") ||
                             lower.contains("edit by") || lower.contains("translated by")
            
            if (isMetadata) continue

            val match = lineRegex.find(trimmed) ?: continue
            val min = match.groupValues[1].toIntOrNull() ?: 0
            val sec = match.groupValues[2].toFloatOrNull() ?: 0f
            // Example: [01:23.5]Hi gives 1 * 60000 + 23500 = 83500 ms.
            val timeMs = min * 60000L + (sec * 1000f).toLong()
            val body = match.groupValues[3].trim()
            
            // Skip empty lines and bodies that are only a bracketed tag
            if (body.isEmpty() || (body.startsWith("[") && body.endsWith("]"))) continue
            
            // The end 4000 ms later is provisional; the second pass below replaces it.
            tempLines.add(LyricLine(timeMs, timeMs + 4000L, body))
        }

        if (tempLines.isEmpty()) return emptyList()

        // Some LRC files are not sorted. Sort them by timestamp
        if (tempLines.size > 1) {
            // sortBy is stable, so lines sharing a timestamp keep their file order.
            tempLines.sortBy { it.timeMs }
        }

        val finalLines = mutableListOf<LyricLine>()
        for (i in tempLines.indices) {
            val cur = tempLines[i]
            // Calculate real duration by checking when the next line starts
            val endMs = if (i + 1 < tempLines.size) {
                tempLines[i + 1].timeMs
            } else {
                cur.timeMs + 5000L // Default 5 seconds for the last line
            }
            
            // Strip inline tags such as <00:01.20> from the displayed text
            val cleanText = cur.text.replace(Regex("<[^>]*>"), "").trim()
            if (cleanText.isNotEmpty()) {
                // Word timing receives the raw text with inline tags, while the cleaned text is
                // displayed; a line holding only tags is dropped but has already set the previous
                // line's end.
                val words = timedLyricWords(cur.text, endMs)
                finalLines.add(LyricLine(cur.timeMs, endMs, cleanText, words))
            }
        }
        return finalLines
    }

    private fun parsePlainLyrics(plain: String): List<LyricLine> {
        // Every kept line gets start and end 0. This filter list is shorter than the LRC one, so
        // credit lines such as "synced by" survive here.
        val lines = plain.lines().map { it.trim() }.filter { 
            val isAd = it.lowercase().let { lower ->
                lower.contains("lrcgenerator") || lower.contains("generator") || 
                lower.contains("www.") || lower.contains("http://") || 
                lower.contains("https://") || lower.contains(".com") || 
                lower.contains(".ru") || lower.contains(".net") ||
                lower.contains("rentanadviser")
            }
            it.isNotEmpty() && !isAd
        }
        return lines.map { line ->
            LyricLine(0L, 0L, line)
        }
    }

}
