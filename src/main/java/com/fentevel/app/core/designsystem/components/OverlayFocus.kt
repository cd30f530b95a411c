/*
 * Holds a global, Compose-observable count of open sheets, so readers recompose when it changes;
 * callers pair acquire with release.
 */
package com.fentevel.app.core.designsystem.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Counts the modal sheets currently on screen. Releasing never takes the count below zero.
 */
object OverlayFocus {
    var sheets by mutableIntStateOf(0)
        private set

    internal fun acquire() { sheets++ }

    internal fun release() { sheets = (sheets - 1).coerceAtLeast(0) }
}
