/*
 * Suspends for the given minutes, then pauses the shared player and clears the timer's end time.
 */
package com.fentevel.app.core.media

import kotlinx.coroutines.delay

internal suspend fun playerStateManagerSetSleepTimer(minutes: Int) {
    delay(minutes * 60_000L)
    PlayerStateManager.exoPlayer?.pause()
    PlayerStateManager.sleepTimerEndsAt = null
}
