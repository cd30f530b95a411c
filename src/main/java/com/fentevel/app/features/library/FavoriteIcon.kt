/*
 * Draws a 20 dp heart icon whose shape and colour both follow the favourite flag fixed when the
 * object is built.
 */
package com.fentevel.app.features.library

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

internal class FavoriteIcon(
    private val isFav: Boolean,
) {
    @Composable
    operator fun invoke() {
      // A favourite gets a filled heart in the primary colour, and anything else gets an outlined
      // heart in the muted colour, so shape and tint always switch together.
      Icon(
        imageVector = if (isFav) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
        contentDescription = "Избранное",
        modifier = Modifier.size(20.dp),
        tint = if (isFav) FentevelTextPrimary else FentevelTextMuted,
      )
    }
  }
