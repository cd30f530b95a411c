/*
 * Renders a search screen that queries a backend catalog while the user types and lists matching
 * tracks or catalog entries. The query, the filter tab and the SoundCloud toggle are the inputs.
 * Any change to them restarts one LaunchedEffect, which clears the old results, waits, then fills
 * either `tracks` or `entries`. The lazy list reads those two lists. Tapping a track loads the
 * whole result list into PlayerStateManager, artist and album entries go to callbacks, and other
 * entry kinds open PlaylistTransferSheet. TrackRow and PublicEntryCard each draw one row of the
 * list.
 */
package com.fentevel.app.features.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import com.fentevel.app.R
import com.fentevel.app.core.designsystem.components.CompactNotice
import com.fentevel.app.core.designsystem.components.EmptyState
import com.fentevel.app.core.designsystem.components.ErrorBanner
import com.fentevel.app.core.designsystem.components.SwipeTrackActions
import com.fentevel.app.core.designsystem.theme.CardShape
import com.fentevel.app.core.designsystem.theme.Lapis
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.MusicSource
import com.fentevel.app.core.network.BackendCatalog
import com.fentevel.app.core.network.CatalogEntry
import com.fentevel.app.core.network.PublicDiagnostics
import com.fentevel.app.features.library.AddToPlaylistMenu
import com.fentevel.app.features.library.PlaylistTransferSheet

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Navigation is left to the three callbacks, and their defaults do nothing. Playback still works
 * without them, because a track tap calls PlayerStateManager directly.
 */
@Composable
fun SearchScreen(
    onTrackSelect: (Track) -> Unit = {},
    onArtistClick: (String) -> Unit = {},
    onAlbumClick: (String) -> Unit = {}
) {
    // Only these three values use rememberSaveable and survive recreation. The results below do
    // not, but on a fresh composition the effect starts again and fetches them for the restored
    // query.
    var query by rememberSaveable { mutableStateOf("") }
    // The filter holds the visible tab label itself. The effect, the kind map and the tab row all
    // compare it literally, so the labels must match character for character.
    var filter by rememberSaveable { mutableStateOf("Все") }
    var soundCloud by rememberSaveable { mutableStateOf(false) }
    var tracks by remember { mutableStateOf<List<Track>>(emptyList()) }
    var entries by remember { mutableStateOf<List<CatalogEntry>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // `playlistLink` is set before `transfer` turns true, so the sheet always opens with the link
    // of the entry that was tapped.
    var transfer by remember { mutableStateOf(false) }
    var playlistLink by remember { mutableStateOf("") }
    // A change to any key cancels the running coroutine, even during the delay. A keystroke within
    // 350 ms therefore drops the pending call. Clearing the lists first keeps results for an older
    // query or tab from showing next to new ones.
    LaunchedEffect(query, filter, soundCloud) {
        tracks = emptyList()
        entries = emptyList()
        error = null
        // A blank query returns before the try, so its finally never runs. `loading` stays false
        // as it was set here, and the list shows the notice instead.
        loading = query.isNotBlank()
        if (query.isBlank()) return@LaunchedEffect
        // A CancellationException is rethrown so a superseded run stops quietly instead of writing
        // an error. The finally clears `loading` even then, and the next run sets it again on its
        // first step.
        try {
            // Debounce typing before hitting the backend
            delay(350)
            coroutineScope {
                // Any SoundCloud failure becomes an empty list. The error banner therefore never
                // appears in this mode, and the user sees "Ничего не найдено" instead.
                if (soundCloud) {
                    tracks = async { runCatching { BackendCatalog.search(query, MusicSource.SOUNDCLOUD) }.getOrDefault(emptyList()) }.await()
                } else {
                    // The two conditions exclude each other, so each run makes exactly one backend
                    // call. "Все" fills only `tracks` and never `entries`.
                    if (filter == "Все" || filter == "Треки") {
                        val searched = BackendCatalog.search(query, MusicSource.YANDEX)
                        // Tracks whose folder is "../Downloads" are dropped, unless that would
                        // leave nothing. For example, 3 results with 2 in that folder show 1,
                        // while 2 results that are both in it show both.
                        tracks = searched.filter { it.folder != "../Downloads" }.ifEmpty { searched }
                    }
                    if (filter != "Все" && filter != "Треки") {
                        // The tab label is mapped to the kind the backend expects. The lookup
                        // yields null only for a label missing from this map, and the
                        // SoundCloud-off tab row offers none.
                        val byKind = mapOf(
                            "Артисты" to "artist",
                            "Альбомы" to "album",
                            "Плейлисты" to "playlist"
                        )
                        entries = BackendCatalog.entries(query, byKind[filter])
                    }
                }
            }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = PublicDiagnostics.clean(e.message) ?: "Не удалось выполнить поиск" }
        finally { loading = false }
    }
    Column(Modifier.fillMaxSize().background(FentevelBackground).statusBarsPadding()) {
        Text("Поиск", fontSize = 30.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 20.dp, top = 18.dp))
        OutlinedTextField(
            query, { query = it }, Modifier.fillMaxWidth().padding(18.dp),
            placeholder = { Text("Артист, трек или плейлист") },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            trailingIcon = { Row(verticalAlignment = Alignment.CenterVertically) {
                if (query.isNotEmpty()) IconButton({ query = "" }) { Icon(Icons.Rounded.Close, "Очистить") }
                // Toggling SoundCloud also resets the filter to "Все", because the SoundCloud tab
                // set lacks the entry tabs. Both writes land in the same click, so the effect
                // restarts once.
                IconButton({ soundCloud = !soundCloud; filter = "Все" }) { Image(painterResource(R.drawable.ic_soundcloud), "SoundCloud", alpha = if (soundCloud) 1f else .5f) }
            } },
            singleLine = true,
            shape = RoundedCornerShape(18.dp)
        )
        LazyRow(Modifier, contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The tab set depends on the mode. SoundCloud mode only searches tracks, so it offers
            // just the track tabs.
            val tabs = if (soundCloud) listOf("Все", "Треки") else listOf("Все", "Треки", "Артисты", "Альбомы", "Плейлисты")
            // Tabs are addressed by index into `tabs`. The selected label gets the Lapis
            // background, and the others get translucent white.
            items(tabs.size) { Row(
                Modifier.clip(CircleShape).background(if(filter == tabs[it]) Lapis else Color.White.copy(.12f)).clickable { filter = tabs[it] }.padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)
            ) {
                Text(tabs[it], color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            } }
        }
        // The bar shows both during the debounce wait and during the backend call, because
        // `loading` is set before the delay.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 22.dp))
        // The large bottom padding lets the last rows scroll above whatever overlays the bottom of
        // the screen.
        LazyColumn(contentPadding = PaddingValues(18.dp, 18.dp, 18.dp, 180.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (query.isBlank()) item { CompactNotice(if (soundCloud) "SoundCloud включён. Для воспроизведения нужен аккаунт SoundCloud GO+." else "Библиотека построена автоматически на Fentevel backend. Список артистов, альбомов и плейлистов формируется из ваших файлов.") }
            error?.let { item { ErrorBanner(it, null) } }
            // The empty state needs a finished, error-free search on a non-blank query with both
            // lists empty. Since `loading` is already true during the debounce, it does not flash
            // while typing.
            if (!loading && error == null && query.isNotBlank() && tracks.isEmpty() && entries.isEmpty()) item { EmptyState("Ничего не найдено", Icons.Rounded.SearchOff) }
            // Keys are "track:" plus the id, so ids must be unique within one result list for
            // LazyColumn to accept them. A tap replaces the queue with all results and then plays
            // the tapped one. Index 0 hides the row number.
            items(tracks.size, key = { "track:${tracks[it].id}" }) { index -> TrackRow(
                tracks[index], 0, false, { PlayerStateManager.setQueue(tracks, false); PlayerStateManager.playTrack(tracks[index]); onTrackSelect(tracks[index]) },
                onArtist = onArtistClick
            ) }
            // groupBy keeps the kinds in the order they first appear in `entries`. Each group gets
            // a header, and a kind missing from the label map shows as its raw string.
            entries.groupBy { it.kind }.forEach { (kind, list) ->
                item { Text(mapOf("artist" to "Артисты", "album" to "Альбомы", "playlist" to "Плейлисты", "public" to "Открытые плейлисты", "chart" to "Open Charts").getOrDefault(kind, kind), Modifier.padding(top = 12.dp), fontWeight = FontWeight.Black, fontSize = 18.sp) }
                // Artist and album taps pass `owner`, not `id`, to the callbacks. Every other kind
                // stores `raw`, falling back to `title` when `raw` is null, and opens the transfer
                // sheet.
                items(list.size, key = { "$kind:${list[it].owner}:${list[it].id}" }) { index -> PublicEntryCard(
                    list[index],
                    onClick = {
                        when(kind) { "artist" -> onArtistClick(list[index].owner); "album" -> onAlbumClick(list[index].owner); else -> { playlistLink = list[index].raw ?: list[index].title; transfer = true } }
                    }
                ) }
            }
        }
    }
    // Both the dismiss callback and the trailing lambda just close the sheet. `playlistLink` keeps
    // its old value until the next entry tap.
    if (transfer) PlaylistTransferSheet({ transfer = false }, playlistLink) { transfer = false }
}

/** A found track: cover, title and artist (tapping the artist opens it); swipes like other track lists. */
@Composable
internal fun TrackRow(track: Track, index: Int, inQueue: Boolean, onClick: () -> Unit, onArtist: (String) -> Unit) {
    // SwipeTrackActions wraps the whole row, and `inQueue` is handed straight to it.
    SwipeTrackActions(track, inQueue) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Positive indexes draw a fixed-width number column. Search passes 0, so its rows
            // start at the cover.
            if (index > 0) Text("$index", Modifier.width(28.dp), color = FentevelTextMuted)
            AsyncImage(track.coverUrl, null, Modifier.size(48.dp).clip(CardShape).background(FentevelSurface), contentScale = ContentScale.Crop)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(track.title, color = FentevelTextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The artist line has its own clickable inside the row's clickable. A tap on it
                // calls `onArtist` with the artist string instead of `onClick`.
                Text(track.artist, Modifier.clickable { onArtist(track.artist) }, color = FentevelTextMuted, fontSize = 13.sp, maxLines = 1)
            }
            AddToPlaylistMenu(track)
        }
    }
}

/** A found artist, album or playlist: cover (round for an artist), title and subtitle. */
@Composable
internal fun PublicEntryCard(entry: CatalogEntry, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(CardShape).clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The round shape depends on an exact match with the kind string "artist".
        AsyncImage(entry.cover, null, Modifier.size(52.dp).clip(if (entry.kind == "artist") CircleShape else CardShape).background(FentevelSurface), contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(entry.title, color = FentevelTextPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle line is left out entirely when it is empty, so the title sits alone
            // beside the cover.
            if (entry.subtitle.isNotEmpty()) Text(entry.subtitle, color = FentevelTextMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
