/*
 * Tracks listening time per track and per local calendar day in Compose state maps, saved to
 * SharedPreferences as JSON. Call init first: until then preferences is null, so record only
 * updates memory. record adds to the track's all-time total and splits the same duration across
 * days with listeningDays, and period sums those totals.
 */
package com.fentevel.app.core.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fentevel.app.core.model.Track
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object ListeningStats {
    val tracks = mutableStateMapOf<String, ListeningTotal>()
    /**
     * Outer keys are dates in yyyy-MM-dd form; each inner map holds milliseconds per track id for
     * that day.
     */
    val days = mutableStateMapOf<String, Map<String, Long>>()

    private var preferences: SharedPreferences? = null
    private val gson = Gson()

    fun init(context: Context) {
        // Returning early stops a second call from adding the stored totals into the maps again.
        if (preferences != null) return
        preferences = context.getSharedPreferences("fentevel_listening_time", Context.MODE_PRIVATE)
        // A parse failure ends loading without an error, so tracks may load while days stays
        // empty.
        runCatching {
            val trackType = object : TypeToken<Map<String, ListeningTotal>>() {}.type
            val stored: Map<String, ListeningTotal> =
                gson.fromJson(preferences?.getString("tracks", "{}"), trackType)
            // Entries with negative totals are left out.
            tracks.putAll(stored.filterValues { it.milliseconds >= 0 })
            val dayType = object : TypeToken<Map<String, Map<String, Long>>>() {}.type
            days.putAll(gson.fromJson(preferences?.getString("days", "{}"), dayType))
        }
    }

    fun record(track: Track, milliseconds: Long) {
        // Zero or negative durations are ignored, so no empty entry is created.
        if (milliseconds <= 0) return
        val current = tracks[track.id]
        // Title, artist and cover take the latest values each time, and only milliseconds adds up.
        tracks[track.id] = ListeningTotal(
            trackId = track.id,
            title = track.title,
            artist = track.artist,
            cover = track.coverUrl,
            milliseconds = (current?.milliseconds ?: 0) + milliseconds
        )
        // The interval is taken to end now, so 60 minutes recorded at 00:20 puts 40 under the
        // previous day and 20 under today.
        listeningDays(System.currentTimeMillis(), milliseconds).forEach { (day, value) ->
            val store = days[day].orEmpty().toMutableMap()
            store[track.id] = (store[track.id] ?: 0) + value
            days[day] = store
        }
        // Both maps are written in full on every call.
        preferences?.edit()?.putString("tracks", gson.toJson(tracks.toMap()))?.putString("days", gson.toJson(days.toMap()))
            ?.apply()
    }

    fun period(since: LocalDate?): List<ListeningTotal> {
        // A null start date means all time.
        if (since == null) return tracks.values.sortedByDescending { it.milliseconds }
        val totals = mutableMapOf<String, Long>()
        // Comparing strings works because yyyy-MM-dd sorts in date order, and the start day itself
        // is included.
        days.filterKeys { it >= since.toString() }.values.forEach { day ->
            day.forEach { (id, value) -> totals[id] = (totals[id] ?: 0) + value }
        }
        // Ids in days with no entry in tracks are dropped, since their details come from there.
        return totals.mapNotNull { (id, value) -> tracks[id]?.copy(milliseconds = value) }
            .sortedByDescending { it.milliseconds }
    }
}

// Splits the interval ending at endMillis into per-day portions keyed by ISO date.
fun listeningDays(endMillis: Long, duration: Long, zone: ZoneId = ZoneId.systemDefault()): Map<String, Long> {
    val result = mutableMapOf<String, Long>()
    // A negative duration is treated as zero, so the loop is skipped and the map is empty.
    var cursor = endMillis - duration.coerceAtLeast(0)
    while (cursor < endMillis) {
        val date = Instant.ofEpochMilli(cursor).atZone(zone).toLocalDate()
        // Each piece ends at the next local midnight or at endMillis, whichever comes first.
        val nextStart = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val pieceEnd = minOf(nextStart, endMillis)
        result[date.toString()] = (result[date.toString()] ?: 0) + pieceEnd - cursor
        cursor = pieceEnd
    }
    return result
}
