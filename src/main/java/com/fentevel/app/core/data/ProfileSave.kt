/*
 * Sends the stored profile name, avatar and preferred artists to the account with a PUT, and
 * reports failures as a status message.
 */
package com.fentevel.app.core.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.fentevel.app.core.network.PublicDiagnostics
import kotlinx.coroutines.CancellationException

internal suspend fun saveProfile() {
    try {
        val user = JsonObject().apply {
            addProperty("name", AppPreferences.profileName)
            addProperty("avatar", AppPreferences.avatarUri.takeIf { it.startsWith("https://") }.orEmpty())
            add("preferredArtists", Gson().toJsonTree(AppPreferences.preferredArtists))
        }
        AccountRepository.request("/api/v1/me", "PUT", user)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        AccountRepository.setStatus("Профиль не сохранён: ${PublicDiagnostics.clean(e.message)}")
    }
}
