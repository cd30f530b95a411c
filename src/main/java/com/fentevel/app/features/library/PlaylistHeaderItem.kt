/*
 * Builds a one-row header for a playlist screen with a round back button, an export button, a
 * delete button for every playlist except favourites, and then the playlist title. The composable
 * keeps no state. Each click goes straight to a callback from the caller, and the title is read
 * from the playlist passed in.
 */
package com.fentevel.app.features.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.designsystem.theme.FentevelSurfaceVariant
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.model.Playlist

/**
 * isFavorites only decides whether the delete button appears, and playlist supplies only the
 * title.
 */
@Composable
internal fun PlaylistActions(
    onBack: () -> Unit,
    onExport: () -> Unit,
    isFavorites: Boolean,
    playlist: Playlist,
    onDelete: () -> Unit,
) {
      // statusBarsPadding is applied before the 16 and 10 dp padding, so the row first clears the
      // status bar and then adds its own margins.
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .statusBarsPadding()
          .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Only the back button is clipped to a 40 dp circle and filled with the surface-variant
        // colour. The clip comes before the background, so the fill takes the circle's shape.
        IconButton(
          onClick = onBack,
          modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(FentevelSurfaceVariant),
        ) {
          Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Назад",
            tint = FentevelTextPrimary,
            modifier = Modifier.size(20.dp),
          )
        }
        // Export and delete keep the default button size and use the muted tint, which sets them
        // apart from the back button.
        IconButton(
          onClick = onExport,
        ) {
          Icon(
            imageVector = Icons.Rounded.Download,
            contentDescription = "Экспорт плейлиста",
            tint = FentevelTextMuted,
            modifier = Modifier.size(20.dp),
          )
        }
        // The favourites playlist gets no delete button. The click only calls onDelete, which asks
        // for confirmation, and deletes nothing here.
        if (!isFavorites) IconButton(
          onClick = onDelete,
        ) {
          Icon(
            imageVector = Icons.Rounded.Delete,
            contentDescription = "Управление",
            tint = FentevelTextMuted,
            modifier = Modifier.size(20.dp),
          )
        }
        // A 12 dp gap separates the buttons from the title, and a long title is cut to one line
        // with an ellipsis.
        Spacer(modifier = Modifier.width(12.dp))
        Text(
          text = playlist.title,
          color = FentevelTextPrimary,
          fontSize = 18.sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
}
