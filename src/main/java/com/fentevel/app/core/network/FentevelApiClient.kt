package com.fentevel.app.core.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fentevel.app.core.model.Album
import com.fentevel.app.core.model.MusicSource
import com.fentevel.app.core.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object FentevelApiClient {
    // Base URL of the backend
    val hostUrl = "https://fentevel-api.example"

    private val gson = Gson()
    var cachedChartTracks: List<Track> = emptyList()
    var cachedReleases: List<Album> = emptyList()

    private val client = OkHttpClient()

    fun normalizeUrl(streamUrl: String): String {
        return streamUrl
    }

    suspend fun getChartTracks(forceRefresh: Boolean = false): List<Track> = withContext(Dispatchers.IO) {
        // An empty cache counts as "not loaded", so if the backend returns an empty list, every
        // call fetches again.
        if (!forceRefresh && cachedChartTracks.isNotEmpty()) {
            return@withContext cachedChartTracks
        }

        try {
            val request = Request.Builder().url("$hostUrl/api/yandex/chart").build()
            val response = client.newCall(request).execute()

            // use() closes the response on every path, including the early returns inside it.
            response.use { res ->
                if (!res.isSuccessful) return@withContext cachedChartTracks

                val json = res.body?.string() ?: return@withContext cachedChartTracks
                val listType = object : TypeToken<List<Map<String, Any>>>() {}.type
                val rawList: List<Map<String, Any>> = gson.fromJson(json, listType)

                // Gson parses untyped JSON numbers as Double, so durationMs goes through Number,
                // e.g. 215000.0 becomes 215000L. A missing value defaults to 180000 ms.
                val tracks = rawList.mapIndexed { index, item ->
                    Track(
                        id = item["id"]?.toString() ?: "ym_$index",
                        title = item["title"]?.toString() ?: "Без названия",
                        artist = item["artist"]?.toString() ?: "Неизвестный исполнитель",
                        coverArtUrl = item["cover"]?.toString() ?: (item["coverArt"]?.toString() ?: "https://avatars.yandex.net/get-music-content/9859551/8782ee20.a.25890832-1/400x400"),
                        durationMs = (item["durationMs"] as? Number)?.toLong() ?: 180_000L,
                        streamUrl = normalizeUrl(item["url"]?.toString() ?: ""),
                        musicSource = MusicSource.YANDEX,
                        chartPosition = index + 1
                    )
                }

                cachedChartTracks = tracks
                tracks
            }
        } catch (e: Exception) {
            e.printStackTrace()
            cachedChartTracks
        }
    }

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

                val releases = rawList.mapIndexed { index, item ->
                    val rawCover = item["cover"]?.toString() ?: "https://avatars.yandex.net/get-music-content/9859551/8782ee20.a.25890832-1/400x400"
                    Album(
                        id = item["id"]?.toString() ?: item["albumId"]?.toString() ?: "rel_$index",
                        title = item["title"]?.toString() ?: "Релиз",
                        artist = item["artist"]?.toString() ?: "Артист",
                        coverArtUrl = rawCover.replace("m1000x1000", "400x400"),
                        musicSource = MusicSource.YANDEX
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
}
