/*
 * Shows one playlist, or the favourites list when the id is "favorites", as a scrolling screen
 * made of actions, a header and the track rows. PlaylistDetailScreen looks up the playlist and its
 * tracks in LibraryRepository on each composition and passes them down to the header and row
 * composables. Export opens a system create-document picker, then a coroutine writes JSON on the
 * IO dispatcher and puts any failure into exportError, which shows an alert dialog. Deletion waits
 * for a confirmation dialog held in confirmDelete; once confirmed, it removes the playlist and
 * leaves through onBack.
 */
package com.fentevel.app.features.library

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.designsystem.components.AppAlertDialog
import com.fentevel.app.core.designsystem.components.EmptyState
import com.fentevel.app.core.designsystem.components.PillButton
import com.fentevel.app.core.designsystem.theme.CardShape
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.model.Playlist
import com.fentevel.app.core.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PlaylistDetailScreen(
    playlistId: String,
    onBack: () -> Unit,
    onTrackClick: (Track) -> Unit = {},
    onArtistClick: (String) -> Unit = {},
) {
    // Set to true by the delete action and back to false on confirm, cancel or dismiss; the
    // confirmation dialog is composed only while it is true.
    val confirmDelete = remember { mutableStateOf(false) }
    // The literal id "favorites" switches the whole screen to a view built from the favourites
    // list instead of a stored playlist.
    val isFavorites = playlistId == "favorites"
    val playlist = if (isFavorites) {
        // The favourites playlist is built on the fly, so its trackCount follows the current size
        // of LibraryRepository.favorites; for example, 12 saved tracks give 12.
        Playlist(
            id = "favorites",
            title = "Любимые треки",
            coverUrl = "",
            trackCount = LibraryRepository.favorites.size,
            description = "Все сохранённые треки с сердечком"
        )
    } else {
        // An unknown id still renders: the fallback keeps the requested id with a generic title
        // and trackCount 0, and its tracks then come from playlistTracksMap or are empty.
        LibraryRepository.playlists.firstOrNull { it.id == playlistId } ?: Playlist(
            id = playlistId,
            title = "Плейлист",
            coverUrl = "",
            trackCount = 0
        )
    }
    // Favourites read their own list; a playlist with no entry in playlistTracksMap gets an empty
    // list, which selects the empty state below.
    val tracks = if (isFavorites) LibraryRepository.favorites else LibraryRepository.playlistTracksMap[playlistId] ?: emptyList()

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Holds the message of a failed export; a non-null value shows the error dialog, and clearing
    // it to null hides the dialog.
    val exportError = remember { mutableStateOf<String?>(null) }
    
    // SAF Launcher
    val createDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) {
            val gson = Gson()
            // Only title and tracks are serialized, and each track is copied with audioUrl set to
            // "" and sources emptied, so the file holds one object with just those two keys.
            val jsonContent = gson.toJson(
                mapOf(
                    "title" to playlist.title,
                    "tracks" to tracks.map { it.copy(audioUrl = "", sources = emptyList()) }
                )
            )
            // The write runs on Dispatchers.IO, while the catch sits outside withContext, so
            // exportError is set back in the composition's scope. A null uri, from a cancelled
            // picker, skips all of this.
            coroutineScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        // use closes the stream even when write throws; Kotlin's toByteArray
                        // encodes the text as UTF-8, and a null stream leaves the write skipped.
                        context.contentResolver.openOutputStream(uri)?.use { stream ->
                            stream.write(jsonContent.toByteArray())
                        }
                    }
                } catch (e: Exception) {
                    // Falls back to toString when the exception has no localized message, which
                    // keeps the state non-null so the dialog's !! holds.
                    exportError.value = e.localizedMessage ?: e.toString()
                }
            }
        }
    }

    if (exportError.value != null) {
        AppAlertDialog(
            onDismissRequest = { exportError.value = null },
            title = { Text("Ошибка") },
            text = { Text(exportError.value!!) },
            confirmButton = { TextButton(onClick = { exportError.value = null }) { Text("Ок") } },
            containerColor = FentevelSurface
        )
    }

    // Confirm deletes the playlist, closes the dialog and then navigates back through onBack;
    // cancel or dismiss only closes the dialog.
    if (confirmDelete.value) {
        AppAlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            icon = { Icon(Icons.Default.Delete, contentDescription = null) },
            title = { Text("Удалить плейлист?") },
            text = {
                Text("«${playlist.title}» исчезнет из медиатеки телефона. Любимые треки и текущая очередь сохранятся.")
            },
            confirmButton = {
                TextButton(onClick = {
                    LibraryRepository.deletePlaylist(playlistId)
                    confirmDelete.value = false
                    onBack()
                }) { Text("Удалить", color = Color.Red) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) { Text("Отмена") }
            },
            containerColor = FentevelSurface
        )
    }
    
    Box(modifier = Modifier.fillMaxSize().background(FentevelBackground), contentAlignment = Alignment.TopStart) {
        // The 160 dp bottom padding lets the last rows scroll that far above the bottom edge.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 160.dp)) {
            item {
                // The suggested file name is derived from the title, e.g. "Mix" becomes
                // "Mix.fentevel.json".
                PlaylistActions(
                    onBack = onBack,
                    onExport = { createDocumentLauncher.launch("${playlist.title}.fentevel.json") },
                    isFavorites = isFavorites,
                    playlist = playlist,
                    onDelete = { confirmDelete.value = true }
                )
            }
            // The header is built from the same tracks list the rows use.
            item { PlaylistTrackListHeader(isFavorites, playlist, tracks, onTrackClick) }
            if (tracks.isEmpty()) {
                item { PlaylistTrackListEmpty() }
            } else {
                // A row tap plays the track inside this list's queue; an artist click passes the
                // artist's name, which the artist screen loads by.
                itemsIndexed(tracks) { _, track ->
                    PlaylistTrackItem(track, PlayTrackAction(tracks, track, onTrackClick), ArtistClickAction(onArtistClick, track), { isFavorites }, playlistId)
                }
            }
        }
    }
}

/** Cover (a heart for favourites), description, track count and a button that plays from the first track. */
@Composable
fun PlaylistTrackListHeader(isFavorites: Boolean, playlist: Playlist, tracks: List<Track>, onTrackClick: (Track) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(160.dp).clip(CardShape).background(FentevelSurface), contentAlignment = Alignment.Center) {
            // Favourites show a heart icon; other playlists load coverUrl with Coil, cropped to
            // fill the square.
            if (isFavorites) Icon(Icons.Rounded.Favorite, null, Modifier.size(64.dp), tint = FentevelTextPrimary)
            else AsyncImage(playlist.coverUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        if (playlist.description.isNotEmpty()) Text(playlist.description, color = FentevelTextMuted)
        // The count comes from tracks.size, not playlist.trackCount, so it matches the rows shown
        // even for a fallback playlist whose trackCount is 0.
        Text("${tracks.size} треков", color = FentevelTextMuted, fontSize = 13.sp)
        // The isNotEmpty guard is needed because tracks.first() throws on an empty list.
        if (tracks.isNotEmpty()) PillButton("Слушать", PlayTrackAction(tracks, tracks.first(), onTrackClick))
    }
}

@Composable
fun PlaylistTrackListEmpty() {
    EmptyState("В плейлисте пока нет треков")
}

/** A track of the playlist: the heart toggles the favourite, the minus (not in favourites) removes it from the playlist. */
@Composable
fun PlaylistTrackItem(track: Track, onClick: () -> Unit, onArtist: () -> Unit, isFavorites: () -> Boolean, playlistId: String) {
    LibraryTrackRow(track, onClick, onArtist) {
        // The heart's state is read from LibraryRepository by track id at composition time, in
        // every view including favourites.
        IconButton(ToggleFavoriteAction(track)) { FavoriteIcon(LibraryRepository.isFavorite(track.id))() }
        AddToPlaylistMenu(track)
        // isFavorites is a lambda; here it returns the screen's flag, so rows in favourites get no
        // remove button, and playlistId points the action at this playlist.
        if (!isFavorites()) IconButton(RemoveTrackAction(playlistId, track)) {
            Icon(Icons.Rounded.RemoveCircleOutline, "Убрать из плейлиста", tint = FentevelTextMuted)
        }
    }
}
