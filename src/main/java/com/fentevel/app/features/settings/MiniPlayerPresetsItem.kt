/*
 * Shows a settings page where the user picks one of three mini-player presets.
 * MiniPlayerCustomizationScreen seeds a remembered MutableState from
 * PlayerStateManager.miniPlayerPreset and passes that one state object to both the presets row and
 * MiniPlayerCustomizationItem, so a tap in the row recomposes both. MiniPlayerPresetsItem draws
 * the row inside a LazyColumn item, and each card counts as selected when the state equals that
 * card's enum constant. PresetChoiceCard draws a single card and swaps its background and
 * foreground colours when the card is selected.
 */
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
import androidx.compose.material.icons.rounded.DashboardCustomize
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.ToggleOn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.features.miniplayer.MiniPlayerPreset

/**
 * The class keeps only references to the Context, which the toasts use, and to the shared state. A
 * new instance is built each time the item lambda at the screen runs, so it keeps nothing between
 * compositions.
 */
class MiniPlayerPresetsItem(
    private val context: Context,
    private val selectedPreset: MutableState<MiniPlayerPreset>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "Готовые пресеты",
            color = Color(0xFF999999),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(10.dp))
        // Each card takes weight(1f), so after the two 10dp gaps the width is split into equal
        // thirds. For example, 320dp of width gives (320 - 20) / 3 = 100dp per card.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each click writes the local state first, so the card highlight updates on
            // recomposition, then passes the same preset to AppPreferences.miniPlayer, which sets
            // PlayerStateManager's preset and stores it, so both hold one value. Tapping the already
            // selected card repeats both writes and the toast.
            PresetChoiceCard(
                modifier = Modifier.weight(1f),
                label = "Капсула",
                icon = Icons.Rounded.ToggleOn,
                selected = selectedPreset.value == MiniPlayerPreset.CAPSULE,
                onClick = {
                    selectedPreset.value = MiniPlayerPreset.CAPSULE
                    AppPreferences.miniPlayer(MiniPlayerPreset.CAPSULE)
                    Toast.makeText(context, "Пресет: Капсула", Toast.LENGTH_SHORT).show()
                },
            )
            PresetChoiceCard(
                modifier = Modifier.weight(1f),
                label = "Стандартный",
                icon = Icons.Rounded.Layers,
                selected = selectedPreset.value == MiniPlayerPreset.STANDARD,
                onClick = {
                    selectedPreset.value = MiniPlayerPreset.STANDARD
                    AppPreferences.miniPlayer(MiniPlayerPreset.STANDARD)
                    Toast.makeText(context, "Пресет: Стандартный", Toast.LENGTH_SHORT).show()
                },
            )
            PresetChoiceCard(
                modifier = Modifier.weight(1f),
                label = "Минимализм",
                icon = Icons.Rounded.DashboardCustomize,
                selected = selectedPreset.value == MiniPlayerPreset.MINIMALISM,
                onClick = {
                    selectedPreset.value = MiniPlayerPreset.MINIMALISM
                    AppPreferences.miniPlayer(MiniPlayerPreset.MINIMALISM)
                    Toast.makeText(context, "Пресет: Минимализм", Toast.LENGTH_SHORT).show()
                },
            )
        }
        Spacer(Modifier.height(28.dp))
    }
}

/** Mini-player page: the presets and a summary of the chosen one, both on one state. */
@Composable
fun MiniPlayerCustomizationScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember has no keys, so PlayerStateManager is read only when the screen first enters
    // composition. A later change made elsewhere does not reach this state while the screen stays
    // composed.
    val selectedPreset = remember { mutableStateOf(PlayerStateManager.miniPlayerPreset) }
    // While the screen is composed, the system back gesture is sent to onBack.
    BackHandler(onBack = onBack)
    LazyColumn(
        Modifier.fillMaxSize().background(FentevelBackground).statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 160.dp),
    ) {
        item { LegacySettingsHeader(onBack, "Мини-плеер") }
        // with makes the instance the receiver, so Content resolves with both the class and the
        // item's LazyItemScope in scope.
        item { with(MiniPlayerPresetsItem(context, selectedPreset)) { Content() } }
        // This is the same MutableState that the presets row writes, so the summary follows every
        // tap without a separate listener.
        item { MiniPlayerCustomizationItem(selectedPreset) }
    }
}

/** One preset card; the selected one is drawn inverted. */
@Composable
fun PresetChoiceCard(modifier: Modifier, label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // clip comes before background, so the fill and the click ripple are rounded. clickable comes
    // before padding, so the whole card, padding included, responds to taps.
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(if (selected) FentevelTextPrimary else FentevelSurface)
            .clickable(onClick = onClick).padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description is null because the label below already gives the card's text.
        Icon(icon, null, tint = if (selected) FentevelBackground else FentevelTextPrimary)
        Spacer(Modifier.height(6.dp))
        Text(label, color = if (selected) FentevelBackground else FentevelTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
