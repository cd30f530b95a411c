/*
 * Builds a query URL for the backend wave endpoint from a station and optional tuning values, runs
 * a blocking OkHttp call on the IO dispatcher, and turns the JSON array it returns into Track
 * objects. catalogTrack maps each untyped Gson map to a Track and fills fixed defaults for missing
 * fields. A non-success status, a missing body, a parse error or any other exception all give an
 * empty list, so callers cannot tell a failure from an empty answer.
 */
package com.fentevel.app.core.backend

import com.fentevel.app.core.model.MusicSource
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.FentevelApiClient
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The station is always sent, but an empty string leaves out each optional value, as do "default"
 * for diversity and "all" for energy or mood; for example, diversity "default", energy "calm" and
 * mood "all" append only "&energy=calm".
 */
suspend fun getWaveTracksRequest(
        batches: Int,
        station: String,
        queueIds: String,
        diversity: String,
        energy: String,
        mood: String
): List<Track> =
        withContext(Dispatchers.IO) {
                try {
                        // Each value is URL-encoded as UTF-8, so a station like "user:x" goes out
                        // as "user%3Ax" and spaces become "+".
                        val baseUrl =
                                StringBuilder(
                                        "${FentevelApiClient.hostUrl}/api/yandex/wave?batches=$batches&station=${
                                                URLEncoder.encode(
                                                        station,
                                                        "UTF-8"
                                                )
                                        }"
                                )
                        if (queueIds.isNotEmpty())
                                baseUrl.append(
                                        "&queue=${URLEncoder.encode(queueIds, "UTF-8")}"
                                )
                        if (diversity.isNotEmpty() && diversity != "default")
                                baseUrl.append(
                                        "&diversity=${
                                                URLEncoder.encode(
                                                        diversity,
                                                        "UTF-8"
                                                )
                                        }"
                                )
                        if (energy.isNotEmpty() && energy != "all")
                                baseUrl.append(
                                        "&energy=${URLEncoder.encode(energy, "UTF-8")}"
                                )
                        if (mood.isNotEmpty() && mood != "all")
                                baseUrl.append(
                                        "&mood=${URLEncoder.encode(mood, "UTF-8")}"
                                )

                        val request = Request.Builder().url(baseUrl.toString()).build()

                        // The use block closes the response on every path, including the early
                        // returns of an empty list.
                        FentevelApiClient.client.newCall(request).execute().use { response ->
                                if (!response.isSuccessful) return@withContext emptyList()
                                val jsonString = response.body?.string() ?: return@withContext emptyList()
                                val type = object :
                                                TypeToken<List<Map<String, Any>>>() {}
                                                .type
                                // Throws if the body is not a JSON array of objects; the catch
                                // below turns that into an empty list.
                                val rawList: List<Map<String, Any>> =
                                        FentevelApiClient.gson.fromJson(jsonString, type)

                                // The index is passed along only so that items without an id still
                                // get a distinct fallback id.
                                rawList.mapIndexed(::catalogTrack)
                        }
                } catch (e: Exception) {
                        // The error is printed and swallowed, so the suspend call never throws to
                        // its caller.
                        e.printStackTrace()
                        emptyList()
                }
        }

/** One track of a wave, chart or search answer, read from Gson's untyped map. */
internal fun catalogTrack(idx: Int, item: Map<String, Any>): Track {
        // A missing id becomes "wave_" plus the position, so the third item would get "wave_2".
        val trackId = item["id"]?.toString() ?: "wave_$idx"
        // Gson stores untyped JSON numbers as Double, so durationMs is read through Number; a
        // missing duration becomes 180000 ms, three minutes. The cover falls back from "cover" to
        // "coverArt" to a fixed image URL. A missing "url" passes an empty string to normalizeUrl.
        // A missing yandexId is taken from the id with any "ym_" prefix removed, so "ym_42" gives
        // "42".
        return Track(
                id = trackId,
                title = item["title"]?.toString() ?: "Без названия",
                artist = item["artist"]?.toString()
                                ?: "Неизвестный исполнитель",
                coverUrl = item["cover"]?.toString()
                                ?: (item["coverArt"]?.toString()
                                                ?: "https://avatars.yandex.net/get-music-content/9859551/8782ee20.a.25890832-1/400x400"),
                durationMs =
                        (item["durationMs"] as? Number)?.toLong() ?:
                                180000L,
                audioUrl =
                        FentevelApiClient.normalizeUrl(
                                item["url"]?.toString() ?: ""
                        ),
                source = MusicSource.YANDEX,
                yandexId = (item["yandexId"]?.toString()
                                ?: trackId.removePrefix("ym_")),
                batchId = item["batchId"]?.toString() ?: "",
                radioSessionId = item["radioSessionId"]?.toString()
                                ?: ""
        )
}
