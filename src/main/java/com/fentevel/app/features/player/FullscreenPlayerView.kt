/*
 * Draws the full-screen player for PlayerStateManager.currentTrack and turns taps and drags into
 * player calls. FullscreenPlayerView owns two remembered flags, one for the queue sheet and one
 * for the sound sheet. It hands both flags to FullscreenControls and shows each sheet while its
 * flag is true; each sheet's dismiss clears its flag. The cover counts taps and, once they stop,
 * runs an action chosen in AppPreferences. The seek bar keeps its own drag value and sets
 * PlayerStateManager.isUserSeeking, so the shown position follows the finger instead of playback
 * until release.
 */
package com.fentevel.app.features.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Track
import kotlinx.coroutines.delay

/** Full-screen player: cover (double/triple tap run the configured actions), controls, queue and sound sheets. */
@Composable
fun FullscreenPlayerView(onClose: () -> Unit, onOpenLyrics: () -> Unit, onArtistClick: (String) -> Unit) {
    // With no current track nothing is drawn, and the sheets below are skipped too, because the
    // return comes before them.
    val track = PlayerStateManager.currentTrack ?: return
    val queueState = remember { mutableStateOf(false) }
    val toolsState = remember { mutableStateOf(false) }
    BoxWithConstraints(
        Modifier.fillMaxSize().background(FentevelBackground).statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 12.dp)
    ) {
        // Screens shorter than 640 dp get the compact variant: FullscreenControls receives 52/68
        // dp instead of 64/84 dp, plus the compact flag.
        val compact = maxHeight < 640.dp
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            IconButton(onClick = onClose) { Icon(Icons.Rounded.KeyboardArrowDown, "Свернуть плеер") }
            // weight with fill = false lets the square cover take at most the height left after
            // the controls, so on short screens it shrinks instead of pushing the controls off.
            PlayerCover(track, Modifier.weight(1f, fill = false).align(Alignment.CenterHorizontally))
            FullscreenControls(
                track, LibraryRepository.isFavorite(track.id), onArtistClick,
                if (compact) 52.dp else 64.dp, if (compact) 68.dp else 84.dp, compact,
                queueState, onOpenLyrics, toolsState
            )
        }
    }
    // The sheets sit outside the BoxWithConstraints, so the padding and column above do not apply
    // to them.
    if (queueState.value) PlaybackListSheet(onDismiss = { queueState.value = false }, onArtist = onArtistClick)
    if (toolsState.value) SoundToolsSheet(onDismiss = { toolsState.value = false })
}

/** Taps are counted until 300 ms pass without another: two run coverDoubleTap, three or more coverTripleTap. */
@Composable
private fun PlayerCover(track: Track, modifier: Modifier) {
    // Tap count for the current burst. Every change restarts the effect below and cancels its
    // pending delay, so the 300 ms window is measured from the last tap.
    var taps by remember { mutableIntStateOf(0) }
    LaunchedEffect(taps) {
        // The effect also runs on first composition and again after the reset below; with no taps
        // there is nothing to decide.
        if (taps == 0) return@LaunchedEffect
        delay(300)
        // Example: one tap gives "none", so nothing happens; two taps use coverDoubleTap; four
        // taps use coverTripleTap.
        val action = when {
            taps >= 3 -> AppPreferences.coverTripleTap
            taps == 2 -> AppPreferences.coverDoubleTap
            else -> "none"
        }
        // The count is reset before acting, so the next tap starts a new burst. Any action string
        // other than the three below, such as "none", does nothing.
        taps = 0
        when (action) {
            "like" -> LibraryRepository.toggleFavorite(track)
            "next" -> PlayerStateManager.nextTrack()
            "previous" -> PlayerStateManager.previousTrack()
        }
    }
    // Any playerCover value other than "square" or "circle" falls back to rounded corners of 24
    // dp.
    val shape = when (AppPreferences.playerCover) {
        "square" -> RectangleShape
        "circle" -> CircleShape
        else -> RoundedCornerShape(24.dp)
    }
    // The placeholder background is drawn inside the same clip, so it shows in the cover's shape
    // while no image is drawn. pointerInput is keyed on Unit, so the tap detector is set up once;
    // it only increments taps and leaves the decision to the effect.
    AsyncImage(
        model = track.coverUrl,
        contentDescription = "Обложка",
        contentScale = ContentScale.Crop,
        modifier = modifier.fillMaxWidth().aspectRatio(1f).clip(shape).background(FentevelTextMuted.copy(alpha = 0.2f))
            .pointerInput(Unit) { detectTapGestures { taps++ } }
    )
}

@Composable
internal fun ArtistLabel(track: Track) {
    // The artist stays on one line and ends in an ellipsis if too long; the "FLAC" badge follows
    // only when track.isLossless is true.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(track.artist, color = FentevelTextMuted, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (track.isLossless) {
            Spacer(Modifier.width(6.dp))
            Text("FLAC", color = FentevelTextPrimary, fontSize = 10.sp, fontWeight = FontWeight.Black)
        }
    }
}

/** Drags move only the slider (the progress loop pauses while isUserSeeking); the seek happens on release. */
@Composable
internal fun PlayerSeek(track: Track) {
    // Slider fraction during a drag, within 0..1, which is the Slider's default range.
    var drag by remember { mutableFloatStateOf(0f) }
    // A negative duration is treated as 0.
    val duration = track.durationMs.coerceAtLeast(0L)
    // While isUserSeeking is true the slider shows the local drag value; otherwise it follows
    // PlayerStateManager.progress.
    val shown = if (PlayerStateManager.isUserSeeking) drag else PlayerStateManager.progress
    Column(Modifier.fillMaxWidth()) {
        // Each drag step only sets isUserSeeking and drag. seekTo is called once, on release, with
        // the last drag fraction, and then isUserSeeking is cleared.
        Slider(
            value = shown,
            onValueChange = { PlayerStateManager.isUserSeeking = true; drag = it },
            onValueChangeFinished = {
                PlayerStateManager.seekTo(drag)
                PlayerStateManager.isUserSeeking = false
            }
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // During a drag the left-hand time comes from the fraction: 200_000 ms * 0.25 = 50_000
            // ms, shown as "0:50".
            val elapsed = if (PlayerStateManager.isUserSeeking) (duration * drag).toLong() else PlayerStateManager.elapsedMs
            Text(playerTime(elapsed), color = FentevelTextMuted, style = MaterialTheme.typography.labelSmall)
            Text(playerTime(duration), color = FentevelTextMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 83_000 ms -> "1:23". */
internal fun playerTime(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/**
 * Each transport icon is drawn at half the button size it is given, e.g. 64 dp gives a 32 dp icon.
 */
@Composable
internal fun PreviousIcon(size: Dp) = Icon(Icons.Rounded.SkipPrevious, "Предыдущий трек", Modifier.size(size / 2))

@Composable
internal fun PlayIcon(size: Dp) {
    // Buffering takes priority, so the spinner shows even while isPlaying is true.
    if (PlayerStateManager.isBuffering) {
        CircularProgressIndicator(Modifier.size(size / 2), strokeWidth = 3.dp)
    } else if (PlayerStateManager.isPlaying) {
        Icon(Icons.Rounded.Pause, "Пауза", Modifier.size(size / 2))
    } else {
        Icon(Icons.Rounded.PlayArrow, "Воспроизвести", Modifier.size(size / 2))
    }
}

@Composable
internal fun NextIcon(size: Dp) = Icon(Icons.Rounded.SkipNext, "Следующий трек", Modifier.size(size / 2))

/** Icon with its label under it; compact keeps only the icon. */
@Composable
internal fun PlayerAction(icon: ImageVector, label: String, modifier: Modifier, compact: Boolean, onClick: () -> Unit) {
    // clip comes before clickable, so the press ripple is rounded. The padding comes after
    // clickable, so it lies inside the touch area.
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, label)
        // In compact mode the label text is hidden but still serves as the icon's content
        // description.
        if (!compact) Text(label, style = MaterialTheme.typography.labelMedium, color = FentevelTextMuted)
    }
}
