/*
 * Draws a 20.dp favourite icon whose shape and colour follow the isFav flag fixed at construction.
 */
package com.fentevel.app.features.artist

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary

class FavoriteIcon(private val isFav: Boolean) {
    @Composable
    operator fun invoke() {
        // Shape and tint switch on the same flag: filled and primary-coloured when true, outlined
        // and muted when false.
        Icon((if (isFav) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder), "Избранное", Modifier.size(20.dp), (if (isFav) FentevelTextPrimary else FentevelTextMuted))
    }
}
