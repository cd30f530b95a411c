/*
 * Fetches the signed-in account's community profile and writes it into the given Compose state.
 */
package com.fentevel.app.features.community

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.Community

internal suspend fun loadMyProfile(mine: MutableState<JsonObject>) {
    val login = AccountRepository.login
    mine.value = Community.profile(login)
}
