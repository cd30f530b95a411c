/*
 * Lays out the "Моя волна" hero inside a BoxWithConstraints: a tilted stack of covers over the
 * wave artwork on the right, the title and a wave-modes button on the left, and a round play
 * button at the bottom right. All widths come from maxWidth, so the layout scales with the screen.
 * The artwork animation, the button's action, its enabled state and its icon all read
 * PlayerStateManager directly, and the button either toggles the running wave or starts a new one.
 * Cover images come from the passed mix, chart and releases lists.
 */
package com.fentevel.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Album
import com.fentevel.app.core.model.Track

// The "Моя волна" hero inside HomeAccountHeader's box
@Composable
internal fun BoxWithConstraintsScope.WaveHero(
    mix: List<Track>,
    chart: List<Track>,
    releases: List<Album>,
    onWaveMode: () -> Unit
) {
        // The artwork takes 56% of the width and the text column 50%, so they overlap. At 360dp
        // that is 201.6dp plus 180dp, an overlap of 21.6dp. The column is drawn later, so the
        // title sits over the artwork.
        val artworkWidth = maxWidth * 0.56f
        // Below 340dp the title font and line height shrink to fit the narrower half-width column.
        val narrowHero = maxWidth < 340.dp
        // Non-blank, unique cover URLs from the mix, the chart and the new releases, in that order
        val covers = (mix.map { it.coverUrl } + chart.map { it.coverUrl } + releases.map { it.coverUrl })
            .filter { it.isNotBlank() }
            .distinct()
        // A 190dp-tall box pinned to the right edge holds the artwork and up to two covers.
        Box(
            Modifier
                .width(artworkWidth)
                .height(190.dp)
                .align(Alignment.CenterEnd)
        ) {
            // The artwork is added first, so both covers are drawn over it; its flag is true only
            // while a personal-wave track is playing.
            WaveArtwork(
                Modifier.fillMaxSize(),
                PlayerStateManager.currentTrackFromPersonalWave && PlayerStateManager.isPlaying
            )
            // The second cover is drawn first so that the first cover, added later in the same
            // Box, overlaps it. With only one cover, just the larger tilted one is shown.
            covers.getOrNull(1)?.let { cover ->
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(95.dp)
                        .align(Alignment.TopCenter)
                        .graphicsLayer { rotationZ = 12f }
                        .clip(RoundedCornerShape(16.dp))
                )
            }
            // With an empty cover list neither image is added and only the artwork shows; with one
            // cover, only this 108dp image tilted by -10 degrees appears.
            covers.firstOrNull()?.let { cover ->
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(108.dp)
                        .align(Alignment.CenterStart)
                        .graphicsLayer { rotationZ = -10f }
                        .clip(RoundedCornerShape(16.dp))
                )
            }
        }
        // Added after the artwork box, so the title is drawn over the covers where the two
        // overlap.
        Column(
            Modifier
                .align(Alignment.CenterStart)
                .width(maxWidth * 0.5f),
            verticalArrangement = Arrangement.Top
        ) {
            // The explicit newline keeps the title on two lines; at 330dp wide it uses 35sp text
            // on 37sp lines, at 360dp 43sp on 44sp.
            Text(
                "Моя\nволна",
                fontSize = if (narrowHero) 35.sp else 43.sp,
                fontWeight = FontWeight.Black,
                color = FentevelTextPrimary,
                lineHeight = if (narrowHero) 37.sp else 44.sp,
                letterSpacing = (-1.3).sp
            )
            // The button only forwards the tap to onWaveMode; it does not touch the player itself.
            TextButton(
                onClick = onWaveMode,
                contentPadding = PaddingValues(vertical = 10.dp)
            ) {
                Text("Режимы волны >", color = FentevelTextPrimary.copy(0.93f))
            }
        }
        // A tap toggles play and pause only when the current track comes from the personal wave
        // and wave mode is on; in every other case, such as a chart track playing, it starts the
        // wave. The button is disabled only when wave mode is on, more wave tracks are being
        // fetched and the current track is not from the personal wave.
        FilledIconButton(
            onClick = {
                if (PlayerStateManager.currentTrackFromPersonalWave && PlayerStateManager.isWaveMode) {
                    PlayerStateManager.togglePlayPause()
                } else {
                    PlayerStateManager.startWave()
                }
            },
            modifier = Modifier
                .size(66.dp)
                .align(Alignment.BottomEnd)
                .padding(bottom = 2.dp),
            enabled = !PlayerStateManager.isWaveMode || !PlayerStateManager.isFetchingMoreWave || PlayerStateManager.currentTrackFromPersonalWave,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = FentevelTextPrimary,
                contentColor = FentevelBackground
            )
        ) {
            // The pause icon needs both playback running and a personal-wave track; it does not
            // check wave mode, unlike the tap handler.
            Icon(
                imageVector = if (PlayerStateManager.isPlaying && PlayerStateManager.currentTrackFromPersonalWave) {
                    Icons.Rounded.Pause
                } else {
                    Icons.Rounded.PlayArrow
                },
                contentDescription = "Play Wave",
                modifier = Modifier.size(36.dp)
            )
        }
    }
