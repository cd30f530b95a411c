/*
 * Calls PlayerStateManager.prefetchWaveTracks passing false, the same as prefetchWaveTracks.
 */
package com.fentevel.app.core.media

    suspend fun prefetchWaveTracksOnPlay() = PlayerStateManager.prefetchWaveTracks(false)
