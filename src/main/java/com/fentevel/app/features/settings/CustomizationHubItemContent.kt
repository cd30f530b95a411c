package com.fentevel.app.features.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A plain function, not a composable: it returns the LazyItemScope lambda so it can be passed
 * straight as list item content. The capitalized name needs the suppression.
 */
@Suppress("FunctionName")
private fun CustomizationHubItemContent(
    context: Context,
    onOpenMiniPlayer: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both cards take weight(1f), so each row splits its width equally after the 12.dp gap.
        // The context parameter exists only for this toast.
        CategoryGridCard(
            modifier = Modifier.weight(1f),
            icon = Icons.Rounded.Smartphone,
            title = "Фон приложения",
            onClick = { Toast.makeText(context, "Фон приложения: Стандартный темный", Toast.LENGTH_SHORT).show() },
        )
        // This card and both cards in the second row share onOpenMiniPlayer, so all three open the
        // same destination.
        CategoryGridCard(
            modifier = Modifier.weight(1f),
            icon = Icons.Rounded.PlayCircle,
            title = "Фон плеера",
            onClick = onOpenMiniPlayer,
        )
    }
    Spacer(modifier = Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        CategoryGridCard(
            modifier = Modifier.weight(1f),
            icon = Icons.Rounded.Image,
            title = "Обложка",
            onClick = onOpenMiniPlayer,
        )
        CategoryGridCard(
            modifier = Modifier.weight(1f),
            icon = Icons.Rounded.Tune,
            title = "Слайдер",
            onClick = onOpenMiniPlayer,
        )
    }
    Spacer(modifier = Modifier.height(28.dp))
}
