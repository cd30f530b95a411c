/*
 * Holds one saved playback state: current track, queue, position, wave flags, station and mode.
 */
package com.fentevel.app.core.data

import com.fentevel.app.core.model.Track

data class PlaybackSnapshot(
    val track: Track, val queue: List<Track>, val positionMs: Long,
    val wave: Boolean, val personalWave: Boolean, val station: String, val modeId: String,
)
