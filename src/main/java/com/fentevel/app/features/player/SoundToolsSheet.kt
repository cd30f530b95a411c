/*
 * Shows a modal bottom sheet of sound tools as one lazy column, rebuilt from a tab index held in
 * local state. Tab 0 lists visualizer options, tab 2 lists pitch controls gated on
 * AccountRepository.maxPlus followed by audio effects, and every other tab value lists equalizer
 * bands. Player values are read straight from PlayerStateManager during composition, while the
 * tab, saved flag and hint last only while the sheet stays composed.
 */
package com.fentevel.app.features.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.designsystem.components.AppModalBottomSheet
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.media.PlayerStateManager
import kotlin.math.ln

@Composable
fun SoundToolsSheet(onDismiss: () -> Unit) {
    // Starts at 0, so the sheet opens on the visualizer tab; the header writes new values back
    // through onTabChange.
    var tab by remember { mutableStateOf(0) }
    // Shared by the equalizer header, which can change it, and by each band and the footer, which
    // only read it.
    var saved by remember { mutableStateOf(false) }
    // Set by PlusUpsell; a hint row is added only while it is non-null.
    var plusHint by remember { mutableStateOf<String?>(null) }

    AppModalBottomSheet(
        onDismiss = onDismiss,
        containerColor = FentevelSurface,
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
            contentPadding = PaddingValues(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                SoundToolsSheetHeader(
                    tab = tab,
                    onTabChange = { tab = it },
                )
            }

            if (tab == 2) {
                // Read on each composition and passed to the upsell, slider and presets; the
                // upsell is visible only when this is false.
                val canUsePitch = AccountRepository.maxPlus
                item {
                    PlusUpsell(
                        visible = !canUsePitch,
                        onHintChange = { plusHint = it },
                    )
                }
                plusHint?.let { hint ->
                    item {
                        PlusHintText(hint)
                    }
                }
                // Playback pitch ratio expressed in semitones
                val semitone = (
                    12f *
                        ln(PlayerStateManager.playbackPitch.toDouble()).toFloat() /
                        ln(2f)
                    )
                // The value is 12 times log base 2 of the pitch ratio, so a pitch of 2.0 gives 12,
                // 1.0 gives 0 and 0.5 gives -12.
                item {
                    SemitoneDisplay(value = semitone)
                }
                item {
                    PitchSlider(
                        semitoneValue = semitone,
                        canUsePitch = canUsePitch,
                    )
                }
                item {
                    PitchPresets(canUsePitch = canUsePitch)
                }
                item { AudioEffectsHeader() }
                item { BassBoostControl() }
                item { VirtualizerControl() }
                item { ReverbControl() }
                PlayerStateManager.audioEffectError?.let { error ->
                    item { AudioEffectError(error) }
                }
            } else if (tab == 0) {
                item { VisualizersHeader() }
                item { VisualizerStyleOptions() }
                item { VisualizerPreview() }
            } else {
                // Reached for tab 1 and any value other than 0 or 2. With no bands only the notice
                // appears, since itemsIndexed adds nothing for an empty list and the header and
                // footer are skipped.
                if (PlayerStateManager.equalizerBands.isEmpty()) {
                    item { UnsupportedEqualizerNotice() }
                }

                if (PlayerStateManager.equalizerBands.isNotEmpty()) {
                    item {
                        EqualizerHeader(
                            saved = saved,
                            onSavedChange = { saved = it },
                        )
                    }
                }

                itemsIndexed(PlayerStateManager.equalizerBands) { index, band ->
                    EqualizerBand(
                        band = band,
                        index = index,
                        saved = saved,
                    )
                }

                if (PlayerStateManager.equalizerBands.isNotEmpty()) {
                    item { EqualizerFooter(saved) }
                }
                // The effect error row ends both the effects tab and the equalizer tab but never
                // appears on the visualizer tab.
                PlayerStateManager.audioEffectError?.let { error ->
                    item { AudioEffectError(error) }
                }
            }
        }
    }
}
