/*
 * Publishes a playlist and its tracks to the community, then sets a success message.
 */
package com.fentevel.app.features.community

import androidx.compose.runtime.MutableState
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.Community
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.model.Playlist

internal suspend fun publishPlaylistAndMessage(
    playlist: Playlist,
    message: MutableState<String>,
) {
    // Without maxPlus, error throws IllegalStateException before anything is published, leaving
    // message unchanged.
    if (!AccountRepository.maxPlus) error("Публиковать плейлисты на главную можно с Max+")
    Community.publishPlaylist(playlist, LibraryRepository.getTracksForPlaylist(playlist.id))
    message.value = "Плейлист «${playlist.title}» опубликован"
}
