/*
 * For a personal wave with no Yandex connection, it picks a random preferred artist and searches
 * the backend catalog. If an exact, case-insensitive title match has an all-digit id, that artist
 * becomes the wave station. Afterwards it prefetches wave tracks, passing whether the initial
 * track list was empty.
 */
package com.fentevel.app.core.media

import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.BackendCatalog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun playerStateManagerStartWave(generation: Long, initialTracks: List<Track>) {
    if (PlayerStateManager.isPersonalWave && !AccountRepository.yandexConnected) {
        AppPreferences.preferredArtists.randomOrNull()?.let { artist ->
            try {
                val match = BackendCatalog.entries(artist, "artist")
                    .firstOrNull { it.title.equals(artist, true) }
                currentCoroutineContext().ensureActive()
                // A newer wave changes waveGeneration, so this stale lookup returns without
                // setting the station or prefetching.
                if (generation != PlayerStateManager.waveGeneration) return
                if (match != null && match.id.all { it.isDigit() }) PlayerStateManager.waveStation = "artist:${match.id}"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Catalog lookup failures keep the current wave station.
            }
        }
    }
    PlayerStateManager.prefetchWaveTracks(initialTracks.isEmpty())
}
