/*
 * Persists the last playback snapshot plus a separately updatable position in shared preferences.
 * save writes both together; position can later update the offset alone, tagged with its track id,
 * and load merges them back. Nothing is stored or loaded until init runs.
 */
package com.fentevel.app.core.data

import android.content.Context
import android.content.SharedPreferences
import com.fentevel.app.core.model.Track

object PlaybackSession {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs == null) prefs = context.getSharedPreferences("fentevel_playback", Context.MODE_PRIVATE)
    }

    /**
     * Any decoding or reading failure makes load return null rather than throw.
     */
    fun load(): PlaybackSnapshot? = runCatching {
        val snapshot = PlaybackSnapshotCodec.decode(prefs?.getString("snapshot", null)) ?: return null
        // The separately stored position only applies when it belongs to the snapshot's track
        val saved = if (prefs?.getString("positionTrack", "") == snapshot.track.id) {
            prefs?.getLong("position", snapshot.positionMs) ?: snapshot.positionMs
        } else {
            snapshot.positionMs
        }.coerceAtLeast(0)
        // Queue entries with blank ids are dropped before the snapshot is returned.
        snapshot.copy(positionMs = saved, queue = snapshot.queue.filter { it.id.isNotBlank() })
    }.getOrNull()

    fun save(snapshot: PlaybackSnapshot) {
        prefs?.edit()?.putString("snapshot", PlaybackSnapshotCodec.encode(snapshot))
            ?.putString("positionTrack", snapshot.track.id)
            ?.putLong("position", snapshot.positionMs)?.apply()
    }

    fun position(trackId: String, milliseconds: Long) {
        prefs?.edit()?.putString("positionTrack", trackId)?.putLong("position", milliseconds.coerceAtLeast(0))?.apply()
    }
}
