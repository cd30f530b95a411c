/*
 * Signs out locally after a rejected request. It cancels any pending job, disables cloud sync,
 * resets all session fields, removes the stored session and sets a status message.
 */
package com.fentevel.app.core.data

internal fun clearSession(server: String, bearer: String) {
    // Only drop the session that the rejected request was made with
    if (AccountRepository.authorization(server) != bearer ||
        AccountRepository.origin != server) return
    AccountRepository.pending?.cancel()
    AccountRepository.cloudSyncAllowed = false
    AccountRepository.studioExpiresAt = 0; AccountRepository.token = ""; AccountRepository.session = null
    AccountRepository.userId = ""; AccountRepository.login = ""; AccountRepository.expiresAt = 0
    AccountRepository.prefs?.edit()?.remove("session")?.apply()
    AccountRepository.setStatus("Сессия завершена. Войдите снова")
}
