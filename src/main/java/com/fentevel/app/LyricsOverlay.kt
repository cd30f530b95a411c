package com.fentevel.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.fentevel.app.features.player.FullscreenLyricsView

/** Full-screen lyrics. Closing it just clears the lyrics-open flag. */
@Composable
internal fun AnimatedVisibilityScope.LyricsOverlay(close: () -> Unit) {
    FullscreenLyricsView(onBack = close)
}
