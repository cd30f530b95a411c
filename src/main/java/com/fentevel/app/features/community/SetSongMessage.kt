/*
 * Sets the currently playing track as the profile song, then reports it in message.
 */
package com.fentevel.app.features.community

import androidx.compose.runtime.MutableState
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.Community
import com.fentevel.app.core.media.PlayerStateManager

internal suspend fun setSongMessage(message: MutableState<String>) {
    // Both checks throw IllegalStateException, so setSong runs only for maxPlus accounts with a
    // current track.
    if (!AccountRepository.maxPlus) error("Песня профиля доступна с Max+")
    val track = PlayerStateManager.currentTrack ?: error("Сначала включите трек")
    Community.setSong(track)
    message.value = "Песня профиля: ${track.title}"
}
