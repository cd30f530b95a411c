/*
 * Holds a reusable composable slot that draws the rounded skip-next icon at 24 dp, tinted in the
 * primary text colour.
 */
package com.fentevel.app.features.miniplayer

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary

internal object MiniPlayerIcons {

  /**
   * This is a lambda value rather than a function, so it can be passed directly as a composable
   * slot argument.
   */
  internal val NextTrackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.SkipNext,
      contentDescription = "Следующий трек",
      modifier = Modifier.size(24.dp),
      tint = FentevelTextPrimary
    )
  }
}
