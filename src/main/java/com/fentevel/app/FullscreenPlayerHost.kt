package com.fentevel.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.features.player.FullscreenPlayerView

/** Full-screen player. Opening lyrics sets the root's lyrics flag; an artist click closes the
 *  player and navigates to the artist page. */
@Composable
internal fun AnimatedVisibilityScope.FullscreenPlayerHost(
    onOpenLyrics: () -> Unit,
    navigate: (String) -> Unit,
) {
    // Captures no parameters, so it is remembered once with no keys.
    val onClose = remember { { PlayerStateManager.isFullscreenPlayerVisible = false } }
    val onArtistClick = remember(navigate) {
        { id: String ->
            PlayerStateManager.isFullscreenPlayerVisible = false
            // The player is hidden first, then the route "artist:<id>" is pushed, so the artist
            // page shows once it closes.
            navigate("artist:$id")
        }
    }
    FullscreenPlayerView(onClose = onClose, onOpenLyrics = onOpenLyrics, onArtistClick = onArtistClick)
}
