/*
 * Loops until its scope is cancelled, copying the player position into the shared elapsed and
 * progress state every 120 ms unless the user is seeking. It also calls collectListeningTime once
 * at least 5 000 ms have passed since lastStatisticsSave.
 */
package com.fentevel.app.core.media

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.playerStateManagerStartProgressTracking() {
    while (isActive) {
        val elapsedRealtime = SystemClock.elapsedRealtime()
        if (elapsedRealtime - PlayerStateManager.lastStatisticsSave >= 5_000) PlayerStateManager.collectListeningTime()
        if (!PlayerStateManager.isUserSeeking) {
            PlayerStateManager.exoPlayer?.let { player ->
                val pos = player.currentPosition
                // Uses the track's stored duration when the player reports none; if both are
                // missing, progress stays unchanged.
                val trackDur = if (player.duration > 0) player.duration else PlayerStateManager.currentTrack?.durationMs ?: 0L

                PlayerStateManager.elapsedMs = pos
                if (trackDur > 0) {
                    // For example, 30 000 ms into a 120 000 ms track gives 0.25.
                    PlayerStateManager.progress = (pos.toFloat() / trackDur.toFloat()).coerceIn(0f, 1f)
                }
            }
        }
        delay(120L)
    }
}
