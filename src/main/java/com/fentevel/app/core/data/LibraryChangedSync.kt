/*
 * Waits 1.8 seconds, then pushes to the account. Any failure other than cancellation becomes a
 * status message.
 */
package com.fentevel.app.core.data

import com.fentevel.app.core.network.PublicDiagnostics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal suspend fun libraryChangedSync() {
    delay(1_800)
    try {
        AccountRepository.push()
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation propagating instead of reporting it as a sync
        // failure.
        throw e
    } catch (e: Throwable) {
        AccountRepository.setStatus("Не синхронизировано: ${PublicDiagnostics.clean(e.message)}")
    }
}
