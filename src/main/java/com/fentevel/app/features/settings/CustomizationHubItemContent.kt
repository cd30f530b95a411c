/*
 * Builds the appearance settings hub as one scrolling list: a header, a full-width workshop tile,
 * then a two-by-two grid of tiles. The grid comes from a private builder that returns a composable
 * lambda, which the screen passes as one lazy item's content. The screen reads the Android context
 * and hands it to that builder along with the mini-player callback. Every tile is drawn by the
 * shared card composable at the end of the file.
 */
package com.fentevel.app.features.settings

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.designsystem.theme.CardShape
import com.fentevel.app.core.designsystem.theme.FentevelAccent
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary

/**
 * Not composable itself; it returns a lambda with a LazyItemScope receiver that captures the
 * context and callback when the screen calls it, which is why the capitalised name needs the
 * suppression.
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
        // Weight 1f on both cards splits the row's width equally after the 12dp gap; this tile
        // only shows a short toast with fixed text instead of navigating.
        CategoryGridCard(
            modifier = Modifier.weight(1f),
            icon = Icons.Rounded.Smartphone,
            title = "Фон приложения",
            onClick = { Toast.makeText(context, "Фон приложения: Стандартный темный", Toast.LENGTH_SHORT).show() },
        )
        // This tile and the two in the second row all invoke the same mini-player callback.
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

/** Hub of the look settings: the workshop and the mini-player page. */
@Composable
fun CustomizationHubScreen(onBack: () -> Unit, onNavigateToWorkshop: () -> Unit, onNavigateToMiniplayer: () -> Unit) {
    // Read during composition and passed down, so the grid lambda uses this exact context for its
    // toast.
    val context = LocalContext.current
    // Intercepts the system back press while this screen is composed and routes it to onBack.
    BackHandler(onBack = onBack)
    // The 160dp bottom content padding leaves empty scroll space after the grid's own trailing
    // 28dp spacer.
    LazyColumn(
        Modifier.fillMaxSize().background(FentevelBackground).statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 160.dp),
    ) {
        item { LegacySettingsHeader(onBack, "Оформление") }
        item {
            // Positional arguments map to modifier, icon, title and onClick in that order.
            CategoryGridCard(Modifier.fillMaxWidth(), Icons.Rounded.Palette, "Мастерская образов", onNavigateToWorkshop)
            Spacer(Modifier.height(12.dp))
        }
        // The whole grid, including its spacers, is a single lazy item, so it is composed and
        // scrolled as one unit.
        item(content = CustomizationHubItemContent(context, onNavigateToMiniplayer))
    }
}

/** A square-ish tile with an icon and a title. */
@Composable
fun CategoryGridCard(modifier: Modifier, icon: ImageVector, title: String, onClick: () -> Unit) {
    // Clip runs before background and clickable, so both the fill and the ripple follow CardShape.
    // Clickable runs before padding, so the 16dp inset is part of the touch target.
    Column(
        modifier.clip(CardShape).background(FentevelSurface).clickable(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Null content description leaves the title text as the tile's only accessible label.
        Icon(icon, null, tint = FentevelAccent)
        Text(title, color = FentevelTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
