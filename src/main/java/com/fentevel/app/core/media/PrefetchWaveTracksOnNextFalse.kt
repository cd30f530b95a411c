/*
 * Forwards to PlayerStateManager.prefetchWaveTracks with the flag set to false.
 */
package com.fentevel.app.core.media

    suspend fun prefetchWaveTracks() = PlayerStateManager.prefetchWaveTracks(false)
