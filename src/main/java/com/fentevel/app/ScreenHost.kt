package com.fentevel.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder

/** A page's content, wrapped in its own SaveableStateProvider keyed by the screen so each
 *  page keeps its saved state separately. */
@Composable
internal fun AnimatedContentScope.ScreenHost(
    screen: String,
    screenState: SaveableStateHolder,
    currentRoute: () -> String,
    navigate: (String) -> Unit,
    goBack: () -> Unit,
    onNotifications: () -> Unit,
) {
    // Saved state is keyed by the screen string, so two back-stack entries with the same string
    // share one saved state.
    screenState.SaveableStateProvider(key = screen) {
        ScreenContent(screen, currentRoute, navigate, goBack, onNotifications)
    }
}
