/*
 * Loads lyrics for a track and stores them on the current track. On failure it retries with
 * growing delays for as long as the coroutine is active and the same track is still current.
 * PlayerStateManager's loading and error flags report progress to observers.
 */
package com.fentevel.app.core.media

import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.FentevelApiClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.fetchLyrics(track: Track) {
    PlayerStateManager.isLoadingLyrics = true
    PlayerStateManager.lyricsError = null
    var attempt = 0
    while (isActive && PlayerStateManager.currentTrack?.id == track.id) {
        try {
            val lyrics = FentevelApiClient.getLyrics(track.artist, track.title, track.durationMs)
            ensureActive()
            // The lyrics are applied only if the same track is still current when the request
            // returns; otherwise they are dropped.
            if (PlayerStateManager.currentTrack?.id == track.id) {
                PlayerStateManager.currentTrack = PlayerStateManager.currentTrack?.copy(lyrics = lyrics)
                PlayerStateManager.isLoadingLyrics = false
                PlayerStateManager.lyricsError = null
            }
            return
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the loop instead of counting as a failed attempt
            // and being retried.
            throw e
        } catch (_: Exception) {
            // A failure for a track that is no longer current leaves the new track's state alone.
            if (PlayerStateManager.currentTrack?.id != track.id) return
            PlayerStateManager.lyricsError = "Сервис текста временно недоступен"
            PlayerStateManager.isLoadingLyrics = false
            // Exponential backoff from 5 s, capped at 60 s
            val backoffMs = minOf(60_000L, 5_000L shl minOf(attempt, 4))
            attempt += 1
            delay(backoffMs)
        }
    }
}
