package com.fentevel.app.core.network

import com.fentevel.app.core.backend.catalogTrack
import com.fentevel.app.core.data.str
import com.fentevel.app.core.model.LyricLine
import com.fentevel.app.core.model.MusicSource
import com.fentevel.app.core.model.Track
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Каталог бэкенда: GET-запросы к /api/… через клиент FentevelApiClient. Ошибка запроса бросается
 * с текстом сервера ("error") или кодом ответа.
 */
object BackendCatalog {
    suspend fun request(path: String, params: Map<String, String> = emptyMap()): JsonElement = withContext(Dispatchers.IO) {
        val url = (FentevelApiClient.hostUrl.trimEnd('/') + path).toHttpUrl().newBuilder()
        params.forEach { (key, value) -> url.addQueryParameter(key, value) }
        FentevelApiClient.client.newCall(Request.Builder().url(url.build()).build()).execute().use { response ->
            val json = runCatching { JsonParser.parseString(response.body?.string().orEmpty()) }.getOrNull()
            if (!response.isSuccessful || json == null) {
                val error = json?.takeIf { it.isJsonObject }?.asJsonObject?.str("error").orEmpty()
                throw IOException(error.ifEmpty { "Сервер: ${response.code}" })
            }
            json
        }
    }

    fun tracks(raw: JsonElement): List<Track> {
        val items: List<Map<String, Any>> = FentevelApiClient.gson.fromJson(raw, object : TypeToken<List<Map<String, Any>>>() {}.type)
        return items.mapIndexed(::catalogTrack)
    }

    suspend fun lyrics(track: Track): List<LyricLine> = FentevelApiClient.getLyrics(track.artist, track.title, track.durationMs)

    suspend fun chart(): List<Track> = tracks(request("/api/yandex/chart"))

    suspend fun search(query: String, source: MusicSource, limit: Int = 20): List<Track> =
        tracks(request("/api/search", mapOf("q" to query, "source" to source.name.lowercase(), "limit" to limit.toString())))
            .map { it.copy(source = source) }

    suspend fun entries(query: String, kind: String?): List<CatalogEntry> =
        request("/api/catalog", mapOf("q" to query) + listOfNotNull(kind?.let { "kind" to it })).asJsonArray.map { item ->
            val entry = item.asJsonObject
            CatalogEntry(
                id = entry.str("id"),
                title = entry.str("title"),
                subtitle = entry.str("subtitle"),
                cover = entry.str("cover"),
                kind = entry.str("kind"),
                owner = entry.str("owner"),
                raw = entry.str("raw").ifEmpty { null },
            )
        }
}
