package com.fentevel.app.features.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.Community
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.features.home.CoverCard
import com.fentevel.app.features.home.Heading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Public playlists on Home; a card plays the playlist, the author's name opens the author's profile. */
@Composable
fun CommunityRow(onOpenLogin: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var playlists by remember { mutableStateOf(emptyList<Community.PublicPlaylist>()) }
    LaunchedEffect(Unit) { playlists = runCatching { Community.homePlaylists() }.getOrDefault(emptyList()) }
    if (playlists.isEmpty()) return
    Column {
        Heading("Сообщество")
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(playlists, key = { it.id }) { playlist ->
                Column {
                    CoverCard(playlist.title, "${playlist.trackCount} треков", playlist.coverUrl) { scope.playPublished(playlist.id) }
                    TextButton({ onOpenLogin(playlist.authorLogin) }) { Text(playlist.authorName.ifBlank { playlist.authorLogin }) }
                }
            }
        }
    }
}

/** Loads a published playlist and plays it from its first track; a failed load plays nothing. */
internal fun CoroutineScope.playPublished(id: String) = launch {
    runCatching { Community.playlistTracks(id) }.onSuccess { PlayerStateManager.setQueue(it) }
}
