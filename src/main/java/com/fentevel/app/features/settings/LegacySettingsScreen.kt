/*
 * Renders a settings screen whose values are held only in `remember` state inside
 * `LegacySettingsScreen`. Each section reads a value and writes it back through a lambda, so the
 * sections never own the state. A string key, `activeSubPage`, chooses what to show. The sub-page
 * keys draw a full-screen sub-page and return early; any other key builds the scrolling list of
 * sections. `SettingsSwitchRow` is a stateless card that shows a title, a subtitle and a switch
 * whose checked value the caller owns.
 */
package com.fentevel.app.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.designsystem.components.SectionHeader
import com.fentevel.app.core.designsystem.theme.CardShape
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelSurfaceVariant
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.features.workshop.WorkshopScreen

@Composable
fun LegacySettingsScreen(onBack: () -> Unit = {}) {
    // Read once per composition and passed to the account card and the storage section, which take
    // a context.
    val context = LocalContext.current
    
    // Plain `remember` keeps these values only while the screen is in composition. They reset to
    // these defaults when the screen is recreated, such as after an activity recreation.
    var selectedBitrate by remember { mutableStateOf("320 kbps") }
    var isGaplessEnabled by remember { mutableStateOf(true) }
    var isCrossfadeEnabled by remember { mutableStateOf(false) }
    var isDynamicColorEnabled by remember { mutableStateOf(true) }
    var selectedCacheLimit by remember { mutableStateOf("1 GB") }
    var isProxyEnabled by remember { mutableStateOf(true) }
    // Any value other than the four sub-page keys below shows the main list. The state sits above
    // the early returns, so it survives trips into sub-pages.
    var activeSubPage by remember { mutableStateOf("main") }
    
    // Created above the early returns, so the scope stays active while a sub-page is open. Any
    // coroutine launched on it keeps running until the whole screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Sub-pages replace the whole settings list
    when (activeSubPage) {
        "workshop" -> {
            // The `return` skips the list below, so only the sub-page is drawn. Its back action
            // goes to the main list even when the workshop was opened from the customization hub.
            WorkshopScreen(onBack = { activeSubPage = "main" })
            return
        }
        "customization" -> {
            CustomizationHubScreen(
                onBack = { activeSubPage = "main" },
                onNavigateToWorkshop = { activeSubPage = "workshop" },
                onNavigateToMiniplayer = { activeSubPage = "miniplayer" }
            )
            return
        }
        "account" -> {
            AccountScreen(onBack = { activeSubPage = "main" })
            return
        }
        "miniplayer" -> {
            // Back from the mini-player returns to the customization hub, one level up, instead of
            // to the main list.
            MiniPlayerCustomizationScreen(onBack = { activeSubPage = "customization" })
            return
        }
    }

    // The 160dp of bottom padding lets the last section scroll that far above the bottom edge.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(FentevelBackground)
            .statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 160.dp)
    ) {
        item { LegacySettingsHeader(onBack = onBack) }
        item { LegacySettingsAccountCard(context = context, onClick = { activeSubPage = "account" }) }

        // Each header and its section share one lazy item, so they are composed and scrolled
        // together.
        item {
            SectionHeader("Personalization")
            LegacySettingsPersonalizationSection(
                dynamicColorEnabled = isDynamicColorEnabled,
                onDynamicColorToggle = { isDynamicColorEnabled = it }
            )
        }

        item {
            SectionHeader("Audio Quality")
            // Three value and callback pairs feed this section. Selecting a bitrate, for example
            // "128 kbps", replaces `selectedBitrate` and recomposes the list with the new value.
            LegacySettingsAudioQualitySection(
                selectedBitrate = selectedBitrate,
                onBitrateSelected = { selectedBitrate = it },
                gaplessEnabled = isGaplessEnabled,
                onGaplessToggle = { isGaplessEnabled = it },
                crossfadeEnabled = isCrossfadeEnabled,
                onCrossfadeToggle = { isCrossfadeEnabled = it }
            )
        }

        item {
            SectionHeader("Storage & Caching")
            LegacySettingsStorageSection(
                context = context,
                selectedCacheLimit = selectedCacheLimit,
                onCacheLimitSelected = { selectedCacheLimit = it }
            )
        }

        item {
            SectionHeader("DPI Bypass Proxy Pipe")
            LegacySettingsProxySection(
                proxyEnabled = isProxyEnabled,
                onProxyToggle = { isProxyEnabled = it }
            )
        }

        item {
            SectionHeader("Catalog Sync Integrations")
            LegacySettingsCatalogSection(
                coroutineScope = coroutineScope
            )
        }

        item {
            // Opening the hub sets the key to "customization". On the next recomposition the
            // `when` above draws the hub in place of this list.
            LegacySettingsCustomizationEntry(
                onCustomizationClick = { activeSubPage = "customization" }
            )
        }

        item {
            SectionHeader("Monetizations & Credits")
            LegacySettingsAbout()
        }
    }
}

/**
 * Stateless row: the switch shows `checked` and reports the toggled value to `onCheckedChange`. If
 * the caller does not store that value, the switch stays as it was. Only the switch reacts to
 * taps; the card and its text do not.
 */
@Composable
fun SettingsSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(FentevelSurface)
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weight gives the text all width left after the switch, so long subtitles wrap
            // instead of pushing the switch off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = FentevelTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = FentevelTextMuted, fontSize = 11.sp)
            }
            // A checked switch gets a background-coloured thumb on a primary-text track. Its
            // unchecked track uses the surface-variant colour so it stands out from the card
            // surface.
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = FentevelBackground,
                    checkedTrackColor = FentevelTextPrimary,
                    uncheckedTrackColor = FentevelSurfaceVariant
                )
            )
        }
    }
}
