/*
 * Provides the building blocks of the settings screen: a header row, cards, titled groups, choice
 * rows and the sections built from them. Most sections take their selected values and callbacks
 * from the caller and store nothing. Other sections read live values directly from
 * AccountRepository, AppPreferences and FentevelApiClient. The storage section is the exception:
 * it measures the audio cache off the main thread and shares that byte count with the cache row,
 * so clearing the cache can update the number shown. SettingsColumn, SettingsCard and
 * SettingsChoiceRow supply the shared padding, card look and chip style.
 */
package com.fentevel.app.features.settings

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.designsystem.components.PillButton
import com.fentevel.app.core.designsystem.theme.CardShape
import com.fentevel.app.core.designsystem.theme.FentevelAccent
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelSurfaceVariant
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.media.FentevelMediaService
import com.fentevel.app.core.network.FentevelApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Back arrow and title; [action] sits at the end of the row. */
@Composable
fun LegacySettingsHeader(onBack: () -> Unit, title: String = "Настройки", action: @Composable RowScope.() -> Unit = {}) {
    // The title takes the remaining width, which pushes the action to the end of the row; the
    // default action adds nothing.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад", tint = FentevelTextPrimary) }
        Text(title, Modifier.weight(1f), color = FentevelTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        action()
    }
}

/** The signed-in account; a tap opens the account page. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun LegacySettingsAccountCard(context: Context, onClick: () -> Unit) {
    SettingsCard(Modifier.clickable(onClick = onClick)) {
        Icon(Icons.Rounded.AccountCircle, null, tint = FentevelAccent)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A blank profile name falls back to "@" plus the login, the same handle the second
            // line shows.
            Text(AppPreferences.profileName.ifBlank { "@${AccountRepository.login}" }, color = FentevelTextPrimary, fontWeight = FontWeight.Bold)
            Text("@${AccountRepository.login} · аккаунт, устройства, Max+", color = FentevelTextMuted, fontSize = 12.sp)
        }
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = FentevelTextMuted)
    }
}

@Composable
fun LegacySettingsAudioQualitySection(
    selectedBitrate: String,
    onBitrateSelected: (String) -> Unit,
    gaplessEnabled: Boolean,
    onGaplessToggle: (Boolean) -> Unit,
    crossfadeEnabled: Boolean,
    onCrossfadeToggle: (Boolean) -> Unit,
) {
    SettingsColumn {
        // Options are matched to selectedBitrate by exact string, so a chip lights up only when
        // the stored value equals one of these labels.
        SettingsChoiceRow(listOf("128 kbps", "256 kbps", "320 kbps"), selectedBitrate, onBitrateSelected)
        SettingsSwitchRow("Без пауз", "Треки альбома идут друг за другом без тишины", gaplessEnabled, onGaplessToggle)
        SettingsSwitchRow("Плавный переход", "Конец трека перетекает в начало следующего", crossfadeEnabled, onCrossfadeToggle)
    }
}

/** The cache-limit choice and the on-device audio cache group. */
@Composable
fun LazyItemScope.LegacySettingsStorageSection(context: Context, selectedCacheLimit: String, onCacheLimitSelected: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts at 0, so the row shows zero bytes until the first measurement finishes.
    val cacheBytes = remember { mutableLongStateOf(0L) }
    // Keyed on Unit, so the size is measured once when the item enters composition, on the IO
    // dispatcher rather than the main thread.
    LaunchedEffect(Unit) { cacheBytes.longValue = withContext(Dispatchers.IO) { audioCacheSize(context) } }
    SettingsColumn { SettingsChoiceRow(listOf("512 MB", "1 GB", "2 GB"), selectedCacheLimit, onCacheLimitSelected) }
    // The same cacheBytes state is handed down, so clearing the cache there updates the size shown
    // here.
    Column(Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) { SettingsDeviceItem(scope, context, cacheBytes) }
}

/** A titled group of rows on one card. */
@Composable
fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title, color = FentevelTextMuted, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(10.dp))
    // Only the content column is clipped and given the surface background; the title above sits
    // outside the card.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(FentevelSurface).padding(vertical = 8.dp), content = content)
}

/** One read-only row: icon, title and its current value. */
@Composable
fun SettingRowItem(title: String, value: String, icon: ImageVector) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = FentevelTextMuted)
        Spacer(Modifier.width(12.dp))
        Text(title, Modifier.weight(1f), color = FentevelTextPrimary, fontSize = 14.sp)
        Text(value, color = FentevelTextMuted, fontSize = 13.sp)
    }
}

/** Size of the player's audio cache, and a button that empties it through the player's cache. */
@Composable
fun SettingsDeviceContent(scope: CoroutineScope, context: Context, cacheBytes: MutableLongState) {
    // formatShortFileSize turns the byte count into a short, localized size string.
    SettingRowItem("Аудиокэш", Formatter.formatShortFileSize(context, cacheBytes.longValue), Icons.Rounded.Storage)
    TextButton(onClick = {
        scope.launch {
            // Clearing and re-measuring both run on IO. The new size is then written to the shared
            // state, which updates the row.
            cacheBytes.longValue = withContext(Dispatchers.IO) {
                // The keys are first copied into a list, then every resource under them is
                // removed. The cache is fetched with the application context.
                FentevelMediaService.getCache(context.applicationContext).run { keys.toList().forEach { removeResource(it) } }
                audioCacheSize(context)
            }
        }
    }, Modifier.padding(horizontal = 8.dp)) { Text("Очистить кэш") }
}

@Composable
fun LegacySettingsProxySection(proxyEnabled: Boolean, onProxyToggle: (Boolean) -> Unit) {
    SettingsColumn {
        SettingsSwitchRow("Прокси-туннель", "Обход DPI для запросов каталога", proxyEnabled, onProxyToggle)
    }
}

/** Backend state: online or offline with the server's message; the check runs in [coroutineScope]. */
@Composable
fun LegacySettingsCatalogSection(coroutineScope: CoroutineScope) {
    SettingsColumn {
        SettingsCard {
            Column(Modifier.weight(1f)) {
                Text(if (FentevelApiClient.isBackendOnline) "Сервер в сети" else "Сервер не в сети", color = FentevelTextPrimary, fontWeight = FontWeight.Bold)
                Text(FentevelApiClient.serverMessage, color = FentevelTextMuted, fontSize = 12.sp)
                Text(FentevelApiClient.hostUrl, color = FentevelTextMuted, fontSize = 11.sp)
            }
        }
        // runCatching drops any error from the check, so the card shows only what
        // FentevelApiClient holds afterwards.
        PillButton("Проверить сервер", { coroutineScope.launch { runCatching { checkFentevelHealth() } } })
    }
}

@Composable
fun LegacySettingsCustomizationEntry(onCustomizationClick: () -> Unit) {
    SettingsColumn {
        SettingsCard(Modifier.clickable(onClick = onCustomizationClick)) {
            Icon(Icons.Rounded.Palette, null, tint = FentevelAccent)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Оформление", color = FentevelTextPrimary, fontWeight = FontWeight.Bold)
                Text("Мастерская образов и мини-плеер", color = FentevelTextMuted, fontSize = 12.sp)
            }
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = FentevelTextMuted)
        }
    }
}

@Composable
fun LegacySettingsAbout() {
    SettingsColumn {
        Text("Fentevel", color = FentevelTextPrimary, fontWeight = FontWeight.Bold)
        Text("Max+ оформляется на странице аккаунта. Каталог и потоки идут через сервер Fentevel.", color = FentevelTextMuted, fontSize = 12.sp)
    }
}

@Composable
private fun SettingsColumn(content: @Composable ColumnScope.() -> Unit) {
    // Shared section layout: 20 dp padding at the sides, 6 dp above and below, and 10 dp between
    // children.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

@Composable
private fun SettingsCard(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The caller's modifier comes after clip and background, so a clickable passed in ripples
    // inside the card shape. The 16 dp padding comes after it, inside the touch area.
    Row(Modifier.fillMaxWidth().clip(CardShape).background(FentevelSurface).then(modifier).padding(16.dp), verticalAlignment = Alignment.CenterVertically, content = content)
}

/** Chips in the style of the mini-player chips; one of [options] is selected. */
@Composable
private fun SettingsChoiceRow(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Every option gets weight 1, so the chips split the width evenly; if the selected value
    // matches no option, no chip is highlighted.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            val isSelected = option == selected
            // The selected chip inverts its colours: a primary-text background with
            // background-coloured text.
            Text(
                option,
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) FentevelTextPrimary else FentevelSurfaceVariant)
                    .clickable { onSelect(option) }.padding(vertical = 10.dp),
                color = if (isSelected) FentevelBackground else FentevelTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
