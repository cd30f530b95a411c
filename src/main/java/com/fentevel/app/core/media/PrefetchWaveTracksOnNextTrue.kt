/*
 * Forwards to PlayerStateManager.prefetchWaveTracks with the flag set to true.
 */
package com.fentevel.app.core.media

    suspend fun prefetchWaveTracksOnNext() =
        PlayerStateManager.prefetchWaveTracks(true)
