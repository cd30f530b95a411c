package com.fentevel.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fentevel.app.features.player.FullscreenLyricsView

/** Full-screen lyrics. Closing it just clears the lyrics-open flag. */
@Composable
internal fun AnimatedVisibilityScope.LyricsOverlay(lyricsOpen: MutableState<Boolean>) {
    // Keyed on the state object, so recompositions pass the same lambda and only a new state makes
    // a new one.
    val close = remember(lyricsOpen) { { lyricsOpen.value = false } }
    FullscreenLyricsView(onBack = close)
}
