/*
 * Draws the header of the profile list: a round avatar that opens the system image picker when
 * tapped, the profile name with any equipped title and badge, and two action buttons. Avatar, name
 * and cosmetics are read straight from AppPreferences and LocalMarket at composition. The image
 * picked by the user is delivered to the caller through the passed-in launcher. Editing is shared
 * with the caller through a MutableState, and this header only ever sets it to true.
 */
package com.fentevel.app.features.stats

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LocalMarket
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted

/**
 * The LazyItemScope receiver means this is called from inside an item block of a lazy list.
 */
@Composable
internal fun LazyItemScope.ProfileHeader(
    avatarPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    onOpenMarket: () -> Unit,
    editing: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Modifier order matters: the cosmetic frame is drawn over the full 88dp box, then a
            // 5dp inset is applied. The clip, background and click area therefore cover only the
            // inner circle, 88 − 2×5 = 78dp across, so the frame stays visible around the photo.
            Box(
                contentAlignment = Alignment.Center,
                modifier =
                    Modifier.size(88.dp).cosmeticFrame(LocalMarket.equipped("frame"))
                        .padding(5.dp)
                        .clip(CircleShape)
                        .background(FentevelSurface)
                        .clickable { avatarPicker.launch(arrayOf("image/*")) },
            ) {
                // isNotBlank treats an empty or whitespace-only stored URI as having no avatar, so
                // the add-photo icon is shown instead of an image load being attempted.
                if (AppPreferences.avatarUri.isNotBlank()) {
                    AsyncImage(
                        model = AppPreferences.avatarUri,
                        contentDescription = "Изменить аватар",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Icon(
                        Icons.Rounded.AddAPhoto,
                        contentDescription = "Добавить аватар",
                        tint = FentevelTextMuted,
                        modifier = Modifier.size(30.dp),
                    )
                }
            }
            // weight(1f) gives this column whatever width remains after the 88dp avatar and the
            // 18dp gap, so a long name wraps instead of pushing past the row.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    AppPreferences.profileName,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                // equipped returns null when nothing is worn in that slot. Nothing is drawn then,
                // so the 6dp spacing applies only between items that are present.
                LocalMarket.equipped("title")?.let { CosmeticArtwork(it) }
                LocalMarket.equipped("badge")?.let { CosmeticArtwork(it) }
                Text(
                    text = "Ваша музыка и коллекция",
                    color = FentevelTextMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Only switches editing on; turning it off is left to the holder of the state.
            OutlinedButton(onClick = { editing.value = true }) {
                Text("Редактировать")
            }
            TextButton(onClick = onOpenMarket) { Text("Магазин и кейсы") }
        }
    }
}
