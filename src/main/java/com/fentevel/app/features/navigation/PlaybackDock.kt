/*
 * Draws the bottom dock that joins the mini player and tab navigation, reading playback state
 * straight from PlayerStateManager on each composition. A single animated value, compactFraction,
 * moves from 0 to 1 when the caller asks for compact mode and a track is loaded. Every size, alpha
 * and offset in the dock is derived from that value. As it rises, the bottom bar fades down, the
 * mini player narrows and two DockAction buttons fade in beside it.
 */
package com.fentevel.app.features.navigation

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelBorder
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.features.miniplayer.MiniPlayerPreset
import com.fentevel.app.features.miniplayer.MiniPlayerView

@Composable
fun PlaybackDock(
    currentTab: BottomTab,
    compact: Boolean,
    onTab: (BottomTab) -> Unit,
    onArtist: (String) -> Unit,
    modifier: Modifier = Modifier,
    navigation: Boolean = true,
) {
    val hasTrack = PlayerStateManager.currentTrack != null
    // The target is only true when a track exists, so with nothing playing the dock never goes
    // compact even if compact is requested.
    val morph = updateTransition(targetState = compact && hasTrack, label = "dockMorph")
    // 0 = full mini player above the bottom bar, 1 = narrowed mini player flanked by dock actions
    val compactFraction by morph.animateFloat(
        transitionSpec = { spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 340f) },
        label = "compactFraction"
    ) { if (it) 1f else 0f }
    val track = PlayerStateManager.currentTrack
    // With navigation and a track, the height runs from 154dp at fraction 0 down to 76dp at
    // fraction 1, for example 115dp halfway. Without navigation or a track it stays at 76dp.
    val expandedHeight = if (!navigation || track == null) 76.dp else 154.dp - (compactFraction * 78f).dp
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, FentevelBackground, FentevelBackground)))
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 18.dp)
            .height(expandedHeight)
    ) {
        // maxWidth is measured after the 18dp horizontal padding, so the mini player is sized from
        // the space actually left.
        val width = maxWidth
        if (track != null) {
            // The width shrinks by up to 124dp, which is 62dp per side because the player is
            // centered, leaving room for a 52dp button at each edge. For example, 360dp shrinks to
            // 236dp. The player's own compact layout switches at the halfway point instead of
            // animating.
            MiniPlayerView(
                track = track,
                isPlaying = PlayerStateManager.isPlaying,
                progress = { PlayerStateManager.progress },
                preset = PlayerStateManager.miniPlayerPreset,
                onPlayPause = { PlayerStateManager.togglePlayPause() },
                onNext = { PlayerStateManager.nextTrack() },
                onToggleFavorite = { LibraryRepository.toggleFavorite(track) },
                onClick = { PlayerStateManager.isFullscreenPlayerVisible = true },
                onArtistClick = onArtist,
                modifier = Modifier
                    .width(width - 124.dp * compactFraction)
                    .align(Alignment.TopCenter),
                compact = compactFraction > 0.5f
            )

            // The side buttons are composed above 0.01, while the bottom bar stays until 0.99.
            // Both overlap during the morph, and only one remains once it settles.
            if (navigation && compactFraction > 0.01f) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(68.dp)
                        .graphicsLayer { alpha = compactFraction },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    DockAction(Icons.Outlined.Home, "Главная", track.coverUrl) { onTab(BottomTab.HOME) }
                    // The weighted spacer pushes the two buttons to opposite edges, on either side
                    // of the centered player.
                    Spacer(Modifier.weight(1f))
                    DockAction(Icons.Outlined.Search, "Поиск", track.coverUrl) { onTab(BottomTab.SEARCH) }
                }
            }
        }
        if (navigation && compactFraction < 0.99f) {
            FloatingBottomBar(
                currentTab = currentTab,
                onTabSelected = onTab,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp)
                    .graphicsLayer {
                        // The bar fades out and slides down by up to 16dp as the dock compacts.
                        alpha = 1f - compactFraction
                        translationY = 16.dp.toPx() * compactFraction
                    }
            )
        }
    }
}

/**
 * Draws a 52dp button whose corner radius follows the mini player preset: 28dp for CAPSULE, 16dp
 * for MINIMALISM and 18dp otherwise. The label becomes the icon's content description.
 */
@Composable
private fun DockAction(icon: ImageVector, label: String, cover: String?, onClick: () -> Unit) {
    val preset = PlayerStateManager.miniPlayerPreset
    Surface(
        onClick = onClick,
        modifier = Modifier.size(52.dp),
        shape = when (preset) {
            MiniPlayerPreset.CAPSULE -> RoundedCornerShape(28.dp)
            MiniPlayerPreset.MINIMALISM -> RoundedCornerShape(16.dp)
            else -> RoundedCornerShape(18.dp)
        },
        color = FentevelSurface,
        border = BorderStroke(1.dp, FentevelBorder)
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Under DECK the cover is cropped to fill the button, then covered by an 82%
            // background overlay so the icon drawn on top stays legible.
            if (preset == MiniPlayerPreset.DECK) {
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                Box(Modifier.fillMaxSize().background(FentevelBackground.copy(alpha = .82f)))
            }
            Icon(icon, label, Modifier.size(24.dp), tint = FentevelTextPrimary)
        }
    }
}
