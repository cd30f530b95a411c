/*
 * Deletes one community item of the given kind by its id, then reloads the user's profile into
 * state.
 */
package com.fentevel.app.features.community

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.Community
import com.fentevel.app.core.data.str

internal suspend fun removeAndReload(
    kind: String,
    item: JsonObject?,
    mine: MutableState<JsonObject>,
) {
    // A null item throws NullPointerException before any removal.
    Community.remove(kind, item!!.str("id"))
    val login = AccountRepository.login
    mine.value = Community.profile(login)
}
