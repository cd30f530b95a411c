/*
 * Draws the fullscreen player's control stack from top to bottom: the title and artist with
 * dislike and favorite buttons, the seek bar, the transport row, a row of three secondary actions,
 * and optional error and sleep-timer notes. Playback actions and the shuffle, repeat, error and
 * timer values all go through the shared PlayerStateManager object. Favorites go through
 * LibraryRepository, and dislikes go through AppPreferences. Opening the queue or the sound tools
 * only sets the caller's MutableState flags to true, so the caller decides what those flags show.
 */
package com.fentevel.app.features.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Track
import com.fentevel.app.features.artist.FavoriteIcon

@Composable
internal fun FullscreenControls(
    track: Track,
    favorite: Boolean,
    onOpenArtist: (String) -> Unit,
    skipSize: Dp,
    playSize: Dp,
    compact: Boolean,
    queueState: MutableState<Boolean>,
    onOpenLyrics: () -> Unit,
    toolsState: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column whatever width the two trailing buttons leave, so
            // long titles wrap and ellipsize instead of pushing the buttons off screen.
            Column(Modifier.weight(1f)) {
                Text(
                    track.title,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The artist button passes track.artist to the caller's navigation callback, and
                // its minimum height of 48dp keeps a usable tap area despite the slim 4dp padding.
                TextButton(onClick = { onOpenArtist(track.artist) }, modifier = Modifier.heightIn(min = 48.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                    ArtistLabel(track)
                }
            }
            // The dislike is recorded for the current track.id before nextTrack() runs, so the id
            // belongs to the track on screen and not to the one skipped to.
            IconButton(onClick = {
                AppPreferences.dislike(track.id)
                PlayerStateManager.nextTrack()
            }) {
                Icon(Icons.Rounded.ThumbDown, "Не включать часто")
            }
            // Checked comes from the favorite parameter, not from the toggle, so the icon changes
            // only after the caller passes in a new value.
            IconToggleButton(
                checked = favorite,
                onCheckedChange = { LibraryRepository.toggleFavorite(track) }
            ) {
                // FavoriteIcon(favorite) returns a composable that is then invoked here to draw
                // the icon.
                FavoriteIcon(favorite)()
            }
        }
        PlayerSeek(track)
        // SpaceBetween puts shuffle and repeat at the edges and keeps play centred between the two
        // skip buttons.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The toggle reads and writes the same PlayerStateManager property, with no local
            // copy, and the repeat toggle below works the same way.
            IconToggleButton(PlayerStateManager.isShuffle, { PlayerStateManager.isShuffle = it }) {
                Icon(Icons.Rounded.Shuffle, "Перемешать")
            }
            FilledTonalIconButton(
                onClick = { PlayerStateManager.previousTrack() },
                modifier = Modifier.size(skipSize),
                shape = CircleShape
            ) {
                // The same skipSize sizes both the button and its icon, so the caller controls
                // their scale together, and playSize does the same for play.
                PreviousIcon(skipSize)
            }
            FilledIconButton(
                onClick = { PlayerStateManager.togglePlayPause() },
                modifier = Modifier.size(playSize),
                shape = CircleShape,
                colors = IconButtonDefaults.filledIconButtonColors(FentevelTextPrimary, FentevelBackground)
            ) {
                PlayIcon(playSize)
            }
            FilledTonalIconButton(
                onClick = { PlayerStateManager.nextTrack() },
                modifier = Modifier.size(skipSize),
                shape = CircleShape
            ) {
                NextIcon(skipSize)
            }
            IconToggleButton(PlayerStateManager.isRepeat, { PlayerStateManager.isRepeat = it }) {
                Icon(Icons.Rounded.Repeat, "Повторить")
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each action has weight 1f, so the three share the row width equally, and compact is
            // passed to each one unchanged.
            PlayerAction(Icons.Rounded.QueueMusic, "Очередь", Modifier.weight(1f), compact = compact) { queueState.value = true }
            PlayerAction(Icons.Rounded.Article, "Текст", Modifier.weight(1f), compact = compact, onClick = onOpenLyrics)
            PlayerAction(Icons.Rounded.Tune, "Звук", Modifier.weight(1f), compact = compact) { toolsState.value = true }
        }
        // The error line appears only while playbackError is non-null and shows its text as it is.
        PlayerStateManager.playbackError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // The timer value itself is not displayed: any non-null end time just shows a fixed
        // notice.
        PlayerStateManager.sleepTimerEndsAt?.let {
            Text("Таймер сна включён", color = FentevelTextMuted)
        }
    }
}
