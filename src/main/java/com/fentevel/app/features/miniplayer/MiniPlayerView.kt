/*
 * Renders a compact now-playing bar for one track in one of four preset layouts: cover art, title
 * and artist, favorite, play/pause and next controls, plus a progress indicator. The preset sets
 * the animated corner radius, the height and the background. It also sets where progress shows: a
 * ring around a round cover for CAPSULE, a thin bar along the bottom for STANDARD and MINIMALISM,
 * and none for DECK, which puts the cover behind everything instead. A horizontal drag past a
 * threshold runs an action picked from AppPreferences swipe settings, and a plain tap anywhere
 * else goes to onClick.
 */
package com.fentevel.app.features.miniplayer

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.designsystem.theme.FentevelBorder
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Track

@Composable
fun MiniPlayerView(
    track: Track,
    isPlaying: Boolean,
    progress: () -> Float,
    preset: MiniPlayerPreset,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onToggleFavorite: () -> Unit,
    onClick: () -> Unit,
    onArtistClick: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    dominantColor: Color = FentevelSurface,
    compact: Boolean = false
) {
    // The radius animates, so a preset change morphs the corners smoothly. CAPSULE uses 34dp on a
    // 68dp height, which is exactly half, so its ends are fully round.
    val cornerRadius by animateDpAsState(
        targetValue = when (preset) {
            MiniPlayerPreset.CAPSULE -> 34.dp
            MiniPlayerPreset.DECK -> 18.dp
            MiniPlayerPreset.STANDARD -> 18.dp
            MiniPlayerPreset.MINIMALISM -> 16.dp
        },
        label = "corner"
    )
    // Unlike the radius, the height is not animated and jumps when the preset changes.
    val height = when (preset) {
        MiniPlayerPreset.CAPSULE -> 68.dp
        MiniPlayerPreset.DECK -> 72.dp
        MiniPlayerPreset.STANDARD -> 76.dp
        MiniPlayerPreset.MINIMALISM -> 58.dp
    }
    val shape = RoundedCornerShape(cornerRadius)
    // The pointerInput block below is keyed only on swipeThreshold, so its coroutine outlives
    // recompositions. Reading onNext through this state makes a swipe call the latest callback
    // rather than the one captured when the detector started.
    val nextAction = rememberUpdatedState(onNext)
    val density = LocalDensity.current

    // Drag amounts arrive in pixels, so the threshold is converted too. At density 2.75, for
    // example, 52dp becomes 143px. Using it as the pointerInput key restarts the detector when
    // density changes.
    val swipeThreshold = with(density) { 52.dp.toPx() }

    // The value is read during composition, so the heart icon shows whatever this call returned at
    // the last recomposition.
    val isFav = LibraryRepository.isFavorite(track.id)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(if (preset == MiniPlayerPreset.CAPSULE) dominantColor else FentevelSurface)
            .border(1.dp, FentevelBorder, shape)
            .pointerInput(swipeThreshold) {
                // Состояние жеста свайпа
                var swipeDistance = 0f
                // swipeDistance holds the signed sum of horizontal movement in pixels, negative
                // for leftward drags. It is reset on start, cancel and end, so each gesture is
                // judged alone. Moves are consumed, so a drag past touch slop does not also reach
                // the outer clickable.
                detectHorizontalDragGestures(
                    onDragStart = { swipeDistance = 0f },
                    onDragEnd = {
                        val actionStyle = when {
                            // With a 143px threshold, a drag totalling -160px picks the swipeLeft
                            // setting, while -100px falls through to "none". Only "next",
                            // "previous" and "like" trigger anything; any other stored string is
                            // ignored. "like" toggles PlayerStateManager.currentTrack, not the
                            // track parameter.
                            swipeDistance < -swipeThreshold -> AppPreferences.swipeLeft
                            // Rightward drags must exceed the threshold strictly; a drag of
                            // exactly the threshold does nothing.
                            swipeDistance > swipeThreshold -> AppPreferences.swipeRight
                            else -> "none"
                        }

                        when (actionStyle) {
                            "next" -> nextAction.value()
                            "previous" -> PlayerStateManager.previousTrack()
                            "like" -> PlayerStateManager.currentTrack?.let { LibraryRepository.toggleFavorite(it) }
                            else -> Unit
                        }
                        swipeDistance = 0f
                    },
                    onDragCancel = { swipeDistance = 0f },
                    onHorizontalDrag = { change, dragAmount ->
                        change.consume()
                        swipeDistance += dragAmount
                    }
                )
            }
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        // In DECK the cover fills the whole bar behind the row. The gradient runs from 88% black
        // on the left to 55% on the right, so the side with the title is darkest.
        if (preset == MiniPlayerPreset.DECK) {
            AsyncImage(
                model = track.coverUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color.Black.copy(alpha = 0.88f), Color.Black.copy(alpha = 0.55f))
                        )
                    )
            )
        }

        // CAPSULE gets slightly tighter side padding, 10dp against 12dp.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = if (preset == MiniPlayerPreset.CAPSULE) 10.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // DECK skips the thumbnail because its cover is already the background. MINIMALISM
            // uses a smaller 42dp slot.
            if (preset != MiniPlayerPreset.DECK) {
                Box(modifier = Modifier.size(if (preset == MiniPlayerPreset.MINIMALISM) 42.dp else 48.dp), contentAlignment = Alignment.Center) {
                    if (preset == MiniPlayerPreset.CAPSULE) {
                        // The ring fills the 48dp slot while the CAPSULE cover is 40dp, which
                        // leaves a 4dp gap per side for the 3dp stroke. The lambda overload reads
                        // progress at draw time.
                        CircularProgressIndicator(
                            progress = progress,
                            modifier = Modifier.fillMaxSize(),
                            color = FentevelTextPrimary,
                            strokeWidth = 3.dp,
                            trackColor = Color(0x33FFFFFF)
                        )
                    }
                    // CAPSULE clips the cover to a circle to sit inside the ring; the other
                    // presets use a 12dp rounded square.
                    AsyncImage(
                        model = track.coverUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(if (preset == MiniPlayerPreset.CAPSULE) 40.dp else 48.dp)
                            .clip(if (preset == MiniPlayerPreset.CAPSULE) CircleShape else RoundedCornerShape(12.dp))
                    )
                }
            }

            // This spacer is kept even in DECK, so text there starts 12dp after the row padding.
            Spacer(Modifier.width(12.dp))

            // The weight takes all width left after the fixed-size buttons, so long text shrinks
            // instead of pushing the controls off the bar.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // With one line and a marquee, long titles scroll horizontally rather than being
                // cut off.
                Text(
                    text = track.title,
                    color = FentevelTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.basicMarquee()
                )
                Spacer(Modifier.height(2.dp))
                // This inner clickable handles taps on the artist, so they go to onArtistClick
                // with track.artist instead of the bar's onClick.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .clickable { onArtistClick(track.artist) }
                ) {
                    Text(
                        text = track.artist,
                        color = FentevelTextMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The badge appears only for lossless tracks, 6dp after the artist name.
                    if (track.isLossless) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "FLAC",
                            color = FentevelTextPrimary,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }

            // Интерактивная быстрая кнопка "Лайк"
            if (!compact) {
                // compact mode drops the favorite and next buttons, leaving only play/pause as a
                // control.
                IconButton(
                    onClick = onToggleFavorite,
                    modifier = Modifier.size(38.dp)
                ) {
                    Icon(
                        imageVector = if (isFav) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                        contentDescription = "Избранное",
                        modifier = Modifier.size(20.dp),
                        tint = if (isFav) FentevelTextPrimary else FentevelTextMuted
                    )
                }
            }

            // A fixed 48dp box keeps the play/pause target the same size for both icons.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.Transparent)
                    .clickable { onPlayPause() },
                contentAlignment = Alignment.Center
            ) {
                // The icon and its description flip together on isPlaying, so the button shows the
                // action a tap will take.
                Icon(
                    imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = if (isPlaying) "Пауза" else "Воспроизвести",
                    modifier = Modifier.size(28.dp),
                    tint = FentevelTextPrimary
                )
            }

            if (!compact) {
                // This button calls onNext directly; only the swipe path goes through nextAction.
                IconButton(onClick = onNext, modifier = Modifier.size(44.dp)) {
                    Icon(
                        imageVector = Icons.Rounded.SkipNext,
                        contentDescription = "Дальше",
                        modifier = Modifier.size(22.dp),
                        tint = FentevelTextPrimary
                    )
                }
            }
        }

        // Only these two presets draw a bottom bar; CAPSULE already has its ring and DECK shows no
        // progress.
        if (preset == MiniPlayerPreset.STANDARD || preset == MiniPlayerPreset.MINIMALISM) {
            val progressColor = FentevelTextPrimary
            val progressTrackColor = FentevelTextMuted.copy(alpha = 0.24f)
            // The bar is 3dp tall, inset 14dp from each side and lifted 7dp above the bottom edge,
            // so it stays clear of the rounded corners.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 14.dp)
                    .offset(y = (-7).dp)
            ) {
                // A radius of half the height gives fully rounded ends at any bar size.
                val radius = CornerRadius(size.height / 2f, size.height / 2f)
                drawRoundRect(color = progressTrackColor, cornerRadius = radius)
                // progress is read inside the draw scope, so position updates redraw only this
                // Canvas. The value is clamped: 0.4 on a 300px bar fills 120px, and 1.7 fills the
                // full width.
                val current = progress().coerceIn(0f, 1f)
                // At zero, only the empty track is drawn.
                if (current > 0f) {
                    drawRoundRect(
                        color = progressColor,
                        size = Size(size.width * current, size.height),
                        cornerRadius = radius
                    )
                }
            }
        }
    }
}
