/*
 * Gives a modifier chain a translucent glass look by stacking a gradient background and a 1 dp
 * gradient border in the same shape, both reading the global AppPreferences values when the
 * modifier is built.
 */
package com.fentevel.app.core.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.AppPreferences

/**
 * Glass surface in the given shape: a top-down white wash rim-lit by a brighter gradient
 * border. Every strength is a fraction of the `Glass strength` setting, and the whole
 * material is skipped when glass is turned off.
 */
fun Modifier.liquidGlass(shape: Shape): Modifier {
    if (!AppPreferences.glassOn) return this
    // Each alpha is this strength times a fixed factor: at 1 the fill fades from 0.16 to 0.02 and
    // the rim from 0.38 to 0.08, and at 0.5 every value halves.
    val strength = AppPreferences.glassStrength
    return this
        .background(
            Brush.verticalGradient(
                listOf(
                    Color.White.copy(alpha = strength * 0.16f),
                    Color.White.copy(alpha = strength * 0.02f),
                ),
            ),
            shape,
        )
        .border(
            1.dp,
            Brush.verticalGradient(
                listOf(
                    Color.White.copy(alpha = strength * 0.38f),
                    Color.White.copy(alpha = strength * 0.08f),
                ),
            ),
            shape,
        )
}
