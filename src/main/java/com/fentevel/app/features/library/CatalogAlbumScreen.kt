/*
 * Loads one catalog album by id from the backend and shows a loading indicator, a not-found screen
 * with a back button, or a scrolling page with the album header and its tracks. The load runs in
 * an effect keyed on albumId, so opening another album in the same screen reloads it. A tap on a
 * track replaces the player queue with the album's tracks and plays the tapped one; a tap on the
 * artist name or on a track's artist goes to onArtistClick.
 */
package com.fentevel.app.features.library

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentevel.app.core.designsystem.components.EmptyState
import com.fentevel.app.core.designsystem.components.LoadingIndicator
import com.fentevel.app.core.designsystem.components.PillButton
import com.fentevel.app.core.designsystem.theme.CardShape
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.BackendCatalog
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException

/** A catalog album: cover, title, artist (opens the artist) and its tracks; a tap plays the album from that track. */
@Composable
fun CatalogAlbumScreen(albumId: String, onBack: () -> Unit, onArtistClick: (String) -> Unit) {
    // These states are remembered without albumId as a key, so the previous album's values stay
    // until the next load finishes, hidden behind the loading indicator.
    var album by remember { mutableStateOf<JsonObject?>(null) }
    var tracks by remember { mutableStateOf<List<Track>>(emptyList()) }
    // Starts as true so the first frame shows the indicator instead of the not-found branch.
    var loading by remember { mutableStateOf(true) }
    // A failed load (an unknown album answers 404) leaves album null and shows the not-found branch.
    LaunchedEffect(albumId) {
        // Set again on every new albumId, so the old album is hidden while the new one loads.
        loading = true
        album = try {
            // Uri.encode escapes the id so characters such as a slash cannot change the request
            // path. tracks is assigned inside also, only after the response has been read as an
            // object; if anything fails, tracks keeps its previous value, which the not-found
            // branch hides.
            BackendCatalog.request("/api/album/${Uri.encode(albumId)}").asJsonObject.also { tracks = BackendCatalog.tracks(it["tracks"]) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
        // Not reached when the load is cancelled; the next run of the effect sets loading again
        // anyway.
        loading = false
    }
    Box(Modifier.fillMaxSize().background(FentevelBackground)) {
        // Copied into a local value so the when branches can smart-cast it from the delegated
        // state.
        val info = album
        when {
            loading -> LoadingIndicator()
            info == null -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                EmptyState("Альбом не найден", Icons.Rounded.Album)
                PillButton("Назад", onBack)
            }
            else -> {
                // A missing artist becomes an empty string, and tapping the name then passes that
                // empty string to onArtistClick.
                val artist = info["artist"]?.asString.orEmpty()
                // The 160dp bottom padding leaves empty scroll room below the last track.
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 160.dp)) {
                    item {
                        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад", tint = FentevelTextPrimary) }
                            // A missing cover gives AsyncImage a null model; the clipped
                            // FentevelSurface fill sits behind the image either way.
                            AsyncImage(info["cover"]?.asString, null, Modifier.size(200.dp).clip(CardShape).background(FentevelSurface), contentScale = ContentScale.Crop)
                            Text(info["title"]?.asString.orEmpty(), color = FentevelTextPrimary, fontSize = 26.sp, fontWeight = FontWeight.Black)
                            Text(artist, Modifier.clickable { onArtistClick(artist) }, color = FentevelTextMuted, fontSize = 15.sp)
                        }
                    }
                    // Each tap sets the whole album list as the queue before playing the tapped
                    // track, so playback continues through the album from there; the last lambda
                    // passed to LibraryTrackRow does nothing.
                    items(tracks) { track ->
                        LibraryTrackRow(track, { PlayerStateManager.setQueue(tracks, false); PlayerStateManager.playTrack(track) }, { onArtistClick(track.artist) }) {}
                    }
                }
            }
        }
    }
}
