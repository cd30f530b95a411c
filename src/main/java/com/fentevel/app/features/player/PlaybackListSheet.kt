/*
 * Shows a bottom sheet with two switchable lists: the player's queue and the library's listening
 * history. A saveable boolean picks which source is copied into a list on each composition.
 * PlaybackTrackRow draws each entry and uses the same boolean to decide whether a tap plays a
 * queue position or the track itself, and whether a swipe can remove the entry. An empty list
 * shows a single message row instead of tracks.
 */
package com.fentevel.app.features.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.designsystem.components.AppModalBottomSheet
import com.fentevel.app.core.designsystem.components.SwipeTrackActions
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import coil.compose.AsyncImage
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Track

@Composable
fun PlaybackListSheet(onDismiss: () -> Unit, onArtist: (String) -> Unit) {
    // false selects the Queue tab and true the History tab; rememberSaveable keeps the choice
    // across configuration changes while the sheet stays open.
    var history by rememberSaveable { mutableStateOf(false) }
    AppModalBottomSheet(onDismiss = onDismiss, containerColor = FentevelSurface) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        Row(
            Modifier.padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both chips read the same boolean, one negated, so exactly one of them is selected at
            // any time.
            FilterChip(
                selected = !history,
                onClick = { history = false },
                label = { Text("Queue") }
            )
            FilterChip(
                selected = history,
                onClick = { history = true },
                label = { Text("History") }
            )
        }
        // toList gives the rows one fixed list for this composition, so every row looks up its
        // position against the same entries.
        val tracks = if (history) LibraryRepository.history.toList() else PlayerStateManager.queue.toList()
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 520.dp),
            contentPadding = PaddingValues(18.dp)
        ) {
            // The message item is the only row in this case, because itemsIndexed adds nothing for
            // an empty list.
            if (tracks.isEmpty()) item { PlaybackListEmpty(history) }
            // The index that itemsIndexed supplies is ignored; each row works out its own position
            // from the list it is given.
            itemsIndexed(tracks) {
            _, track -> PlaybackTrackRow(tracks, history, track, onArtist)
            }
        }
        }
    }
}

@Composable
internal fun PlaybackListEmpty(history: Boolean) {
    Text(
        if (history) "Вы ещё ничего не слушали" else "Очередь пуста",
        color = FentevelTextMuted,
        modifier = Modifier.padding(vertical = 24.dp)
    )
}

/**
 * A queue row plays its queue entry and swipes as the queue swipes are set ("remove" takes it out);
 * a history row plays the track and swipes as the library lists do.
 */
@Composable
internal fun PlaybackTrackRow(tracks: List<Track>, history: Boolean, track: Track, onArtist: (String) -> Unit) {
    // indexOf returns the first equal entry, so if a track appears twice, both rows resolve to the
    // earlier position.
    val index = tracks.indexOf(track)
    // Only the queue tab highlights the current track, matched by id; history rows are never
    // highlighted.
    val current = !history && track.id == PlayerStateManager.currentTrack?.id
    // The remove action exists only in the queue tab, where it removes the position captured
    // above; history rows pass null.
    SwipeTrackActions(track, inQueue = !history, onRemove = if (history) null else { { PlayerStateManager.removeFromQueue(index) } }) {
        // The opaque background keeps the row's content covering whatever SwipeTrackActions shows
        // behind it during a swipe.
        Row(
            Modifier.fillMaxWidth().background(FentevelSurface)
                .clickable { if (history) PlayerStateManager.playTrack(track) else PlayerStateManager.playQueueIndex(index) }
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The cover has no content description and is cropped to fill a 44dp square with
            // rounded corners.
            AsyncImage(track.coverUrl, null, Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
            Column(Modifier.weight(1f)) {
                Text(
                    track.title,
                    fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                    color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The artist line has its own click handler, so tapping it opens the artist
                // instead of starting playback from the row.
                Text(
                    track.artist,
                    color = FentevelTextMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable { onArtist(track.artist) }
                )
            }
        }
    }
}
