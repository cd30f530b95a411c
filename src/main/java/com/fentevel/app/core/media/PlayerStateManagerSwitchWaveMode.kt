/*
 * Prefetches wave tracks again, passing false as the flag.
 */
package com.fentevel.app.core.media

internal suspend fun playerStateManagerSwitchWaveMode() {
    PlayerStateManager.prefetchWaveTracks(false)
}
