package com.fentevel.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.features.player.FullscreenPlayerView

/** Full-screen player. Opening lyrics sets the root's lyrics flag; an artist click closes the
 *  player and navigates to the artist page. */
@Composable
internal fun AnimatedVisibilityScope.FullscreenPlayerHost(
    lyricsOpen: MutableState<Boolean>,
    route: MutableState<String>,
    backStack: MutableState<List<String>>,
    compact: MutableState<Boolean>,
) {
    // Captures no parameters, so it is remembered once with no keys.
    val onClose = remember { { PlayerStateManager.setFullscreenPlayerVisible(false) } }
    val onOpenLyrics = remember(lyricsOpen) { { lyricsOpen.value = true } }
    val onArtistClick = remember(route, backStack) {
        { id: String ->
            PlayerStateManager.setFullscreenPlayerVisible(false)
            // The player is hidden first, then the route "artist:<id>" is pushed, so the artist
            // page shows once it closes.
            navigate(route, backStack, compact, "artist:$id")
        }
    }
    FullscreenPlayerView(onClose = onClose, onOpenLyrics = onOpenLyrics, onArtistClick = onArtistClick)
}
