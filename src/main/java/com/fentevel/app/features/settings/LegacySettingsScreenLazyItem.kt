/*
 * Adds the settings list's appearance section as a single lazy-list item and draws its contents.
 * The private extension takes a caller-held MutableState<Boolean>, passes its current value to the
 * section as a plain Boolean and writes each toggle back into it. The section shows a card with
 * one equal-width chip per MiniPlayerPreset, followed by the cover-colour switch row. A chip is
 * highlighted by comparing its preset with PlayerStateManager.miniPlayerPreset. A tap on a chip
 * only calls AppPreferences.miniPlayer(preset), so the section keeps no selection state of its
 * own.
 */
package com.fentevel.app.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.designsystem.components.SectionHeader
import com.fentevel.app.core.designsystem.theme.CardShape
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelSurfaceVariant
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.features.miniplayer.MiniPlayerPreset

/**
 * Adds exactly one item to the receiver list. The state is read inside the item lambda, so a
 * change to isDynamicColorEnabled.value recomposes this item.
 */
private fun LazyListScope.LegacySettingsScreenLazyItem(
    isDynamicColorEnabled: MutableState<Boolean>,
) {
                item {
                    // The lambda writes the new value straight into the caller's state. This keeps
                    // the section stateless and makes the MutableState the single owner of the
                    // switch value.
                    LegacySettingsPersonalizationSection(isDynamicColorEnabled.value) { isDynamicColorEnabled.value = it }
                }
}

/**
 * The appearance section: mini-player style chips and the cover-colour switch, whose value the
 * caller owns.
 */
@Composable
fun LegacySettingsPersonalizationSection(dynamicColorEnabled: Boolean, onDynamicColorToggle: (Boolean) -> Unit) {
                    Spacer(modifier = Modifier.height(10.dp))
                    SectionHeader("Внешний вид")
                    // Applies 20dp of horizontal inset to both the preset card and the switch row,
                    // with 10dp of vertical space between them.
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Mini-player style selector
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(CardShape)
                                .background(FentevelSurface)
                                .padding(16.dp)
                        ) {
                            Column {
                                Text("Вид мини-плеера", color = FentevelTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(4.dp))
                                Text("Выберите один из 4 стилей отображения", color = FentevelTextMuted, fontSize = 12.sp)
                                Spacer(modifier = Modifier.height(12.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Draws one chip per enum constant in declaration order. Each
                                    // chip has weight(1f), so N chips share the row equally: each
                                    // gets (width − 8dp·(N−1))/N. For example, 4 presets in a
                                    // 300dp row get 69dp each.
                                    MiniPlayerPreset.values().forEach { preset ->
                                        val isSelected = PlayerStateManager.miniPlayerPreset == preset
                                        // Clip comes before background and clickable so the fill
                                        // and the ripple follow the 12dp corners. Clickable comes
                                        // before padding so the vertical padding is part of the
                                        // touch area.
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .clip(RoundedCornerShape(12.dp))
                                                .background(if (isSelected) FentevelTextPrimary else FentevelSurfaceVariant)
                                                .clickable { AppPreferences.miniPlayer(preset) }
                                                .padding(vertical = 10.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // The selected chip swaps colours, drawing its label
                                            // in the background colour on a primary-colour fill.
                                            Text(
                                                preset.displayName,
                                                color = if (isSelected) FentevelBackground else FentevelTextPrimary,
                                                fontSize = 11.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // The toggle goes straight to the caller, which owns the value.
                        SettingsSwitchRow("Под обложку трека", "Адаптивное окрашивание мини-плеера и фона", dynamicColorEnabled) {
                            // Forwards the switch's new value unchanged. The row shows whatever
                            // dynamicColorEnabled the caller passes in on the next composition.
                            onDynamicColorToggle(it)
                        }
                    }
}
