/*
 * Refreshes the profile, then, only if cloud sync is allowed, pushes when local data is dirty and
 * otherwise pulls.
 */
package com.fentevel.app.core.data

import com.fentevel.app.core.network.PublicDiagnostics
import kotlinx.coroutines.CancellationException

internal suspend fun initialSync() {
    try {
        AccountRepository.refreshProfile()
        if (AccountRepository.cloudSyncAllowed) {
            if (AccountRepository.isDirty()) AccountRepository.push() else AccountRepository.pull()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any failure other than cancellation becomes a status message, with a fixed fallback text
        // when the cleaned message is null.
        AccountRepository.setStatus(PublicDiagnostics.clean(e.message) ?: "Нет связи")
    }
}
