/*
 * Converts PlaybackSnapshot to and from JSON with Gson. decode checks the raw JSON tree, maps it
 * with Gson, then checks and normalises the result. It returns null on blank input, a failed check
 * or any exception. encode drops lyrics and caps the queue so the queue stays within decode's
 * limit.
 */
package com.fentevel.app.core.data

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.fentevel.app.core.model.MusicSource
import com.fentevel.app.core.model.Track

object PlaybackSnapshotCodec {
    private val gson = Gson()

    fun decode(json: String?): PlaybackSnapshot? = runCatching {
        if (json.isNullOrBlank()) return null
        val root = JsonParser.parseString(json).asJsonObject
        // require throws when a check fails, and runCatching turns that into a null result.
        require(validTrack(root.get("track")))
        val queueElement = root.get("queue").asJsonArray
        require(queueElement.size() <= 5_000 && queueElement.all(::validTrack))
        val snapshot = gson.fromJson(json, PlaybackSnapshot::class.java) ?: return null
        require(snapshot.track.id.isNotBlank() && snapshot.track.title.isNotBlank() && snapshot.queue.size <= 5_000)
        require(snapshot.station.isNotBlank() && snapshot.modeId.isNotBlank())
        // Clamps a negative position to 0, so -300 becomes 0, and drops queue entries with blank
        // ids.
        snapshot.copy(positionMs = snapshot.positionMs.coerceAtLeast(0), queue = snapshot.queue.filter { it.id.isNotBlank() })
    }.getOrNull()

    private fun validTrack(value: JsonElement): Boolean = runCatching {
        val element = value.asJsonObject
        // Each listed key must be a JSON string, source must match a MusicSource name, and lyrics
        // must be an array, which holds for the empty list that encode writes.
        listOf("id", "title", "artist", "coverUrl", "audioUrl", "bitrate", "yandexId", "batchId", "radioSessionId")
            .all { key -> element.get(key)?.let { it.isJsonPrimitive && it.asJsonPrimitive.isString } == true } &&
            element.get("id").asString.isNotBlank() && element.get("title").asString.isNotBlank() &&
            MusicSource.entries.any { it.name == element.get("source")?.asString } && element.get("lyrics")?.isJsonArray == true
    }.getOrDefault(false)

    fun encode(snapshot: PlaybackSnapshot): String {
        // Lyrics are not kept in the saved snapshot.
        fun compact(track: Track) = track.copy(lyrics = emptyList())
        return gson.toJson(snapshot.copy(
            track = compact(snapshot.track),
            queue = snapshot.queue.take(5_000).map(::compact),
        ))
    }
}
