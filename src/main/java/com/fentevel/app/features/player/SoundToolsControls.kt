/*
 * Builds the pieces of the sound sheet: tab header, pitch and effect controls, bass, spatial mode,
 * reverb, a visualizer preview and the equalizer. Each control reads its current value from
 * PlayerStateManager and writes changes back through that object's change functions. The only
 * state held here is the visualizer style. Access to the paid features comes in as canUsePitch.
 * The caller owns the equalizer's saved flag; once it is true, every preset or band change is
 * followed by saveEqualizer.
 */
package com.fentevel.app.features.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.media.PlayerStateManager
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
internal fun SoundToolsSheetHeader(tab: Int, onTabChange: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Звук", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The index passed to onTabChange is the chip's position in this list: 0, 1 or 2.
            listOf("Визуализация", "Эквалайзер", "Тон и эффекты").forEachIndexed { index, label ->
                FilterChip(selected = tab == index, onClick = { onTabChange(index) }, label = { Text(label) })
            }
        }
    }
}

@Composable
internal fun PlusUpsell(visible: Boolean, onHintChange: (String?) -> Unit) {
    // Draws nothing when not visible. The button only passes a hint string up to the caller, and
    // PlusHintText is what shows it.
    if (!visible) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Высота тона и ускоренные эффекты доступны с Max+", Modifier.weight(1f), color = FentevelTextMuted)
        TextButton(onClick = { onHintChange("Max+ оформляется на странице аккаунта в настройках.") }) { Text("Подробнее") }
    }
}

@Composable
internal fun PlusHintText(hint: String) = Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)

/** 2.5 -> "+2,5 полутона"; 0 -> "0 полутонов". */
@Composable
internal fun SemitoneDisplay(value: Float) {
    // Rounds to one decimal first, so values near zero read as zero: -0.04 becomes -0.4, which
    // rounds to 0 and gives the zero text; 2.54 becomes 25.4, then 25, then 2.5. format uses the
    // device locale, so the decimal separator may be a comma.
    val rounded = (value * 10).roundToInt() / 10f
    val text = when {
        rounded == 0f -> "0 полутонов"
        rounded > 0f -> "+%.1f полутона".format(rounded)
        else -> "%.1f полутона".format(rounded)
    }
    Text("Высота тона: $text", style = MaterialTheme.typography.titleMedium)
}

/** ±12 semitones; pitch = 2^(semitones / 12). */
@Composable
internal fun PitchSlider(semitoneValue: Float, canUsePitch: Boolean) {
    // The slider works in semitones but writes a pitch ratio: 12 gives 2.0, -12 gives 0.5, 0 gives
    // 1.0, and 7 gives about 1.498. steps = 23 leaves 25 stops, one per whole semitone. coerceIn
    // keeps an incoming value inside valueRange.
    Slider(
        value = semitoneValue.coerceIn(-12f, 12f),
        onValueChange = { PlayerStateManager.changePitch(2f.pow(it / 12f)) },
        enabled = canUsePitch,
        valueRange = -12f..12f,
        steps = 23
    )
}

/** The sound effects; those in plusEffects are locked without Max+. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun PitchPresets(canUsePitch: Boolean) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each effect is destructured into speed, pitch and reverb, and these three values are
        // what the chip compares and applies.
        PlayerStateManager.soundEffects.forEach { (name, effect) ->
            val (speed, pitch, reverb) = effect
            // A chip is selected only when all three current values equal the preset's values
            // exactly. Locked effects stay visible but disabled.
            FilterChip(
                selected = PlayerStateManager.playbackSpeed == speed && PlayerStateManager.playbackPitch == pitch &&
                    PlayerStateManager.reverbOn == reverb,
                onClick = { PlayerStateManager.applySoundEffect(speed, pitch, reverb) },
                enabled = canUsePitch || name !in PlayerStateManager.plusEffects,
                label = { Text(name) }
            )
        }
    }
}

@Composable
internal fun AudioEffectsHeader() = Text("Эффекты", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

@Composable
internal fun BassBoostControl() {
    Column {
        // bassStrength runs from 0 to 1000 and is shown as a percent by integer division: 555
        // shows as 55%.
        Text("Усиление басов: ${PlayerStateManager.bassStrength / 10}%")
        Slider(
            value = PlayerStateManager.bassStrength.toFloat(),
            onValueChange = { PlayerStateManager.changeBassBoost(it.roundToInt()) },
            valueRange = 0f..1000f
        )
    }
}

/** Spatial modes as PlayerStateManager names them: 0 off, 8 calm motion, 16 noticeable rotation. */
@Composable
internal fun VirtualizerControl() {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Пространственный звук")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip whose mode equals spatialMode is selected; any other spatialMode value
            // leaves no chip selected.
            listOf(0 to "Выкл", 8 to "Спокойное движение", 16 to "Вращение").forEach { (mode, label) ->
                FilterChip(
                    selected = PlayerStateManager.spatialMode == mode,
                    onClick = { PlayerStateManager.changeSpatial(mode) },
                    label = { Text(label) }
                )
            }
        }
    }
}

@Composable
internal fun ReverbControl() {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Реверберация", Modifier.weight(1f))
        // The switch reflects reverbOn, so toggling it here can change which effect chip in
        // PitchPresets shows as selected.
        Switch(checked = PlayerStateManager.reverbOn, onCheckedChange = { PlayerStateManager.changeReverb(it) })
    }
}

@Composable
internal fun AudioEffectError(error: String) = Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)

/** No visualizer setting exists anywhere, so the chosen style lives only while the app runs. */
private var visualizerStyle by mutableStateOf("bars")

@Composable
internal fun VisualizersHeader() = Text("Визуализация", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

@Composable
internal fun VisualizerStyleOptions() {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The style keys are compared in VisualizerPreview: only "bars" draws bars, and any other
        // value draws dots.
        listOf("bars" to "Столбцы", "wave" to "Волна").forEach { (style, label) ->
            FilterChip(selected = visualizerStyle == style, onClick = { visualizerStyle = style }, label = { Text(label) })
        }
    }
}

/** Drawn from the playback position, so it moves while a track plays and stands still on pause. */
@Composable
internal fun VisualizerPreview() {
    // One phase unit per 120 ms of playback, so the pattern shifts as elapsedMs changes.
    val phase = PlayerStateManager.elapsedMs / 120f
    val color = MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxWidth().height(96.dp)) {
        val count = 24
        val step = size.width / count
        for (i in 0 until count) {
            // The level stays within 0.2..1.0. At phase 0, bar 0 is at 0.2 and bar 3 is 0.2 + 0.8
            // * |sin 1.65|, about 1.0.
            val level = 0.2f + 0.8f * abs(sin(phase * 0.3f + i * 0.55f))
            if (visualizerStyle == "bars") {
                val h = size.height * level
                // Each bar is 60% of its slot wide, starts 20% into the slot and grows up from the
                // bottom. With a width of 240 px, step is 10, so bar i spans x = 10i + 2 to 10i +
                // 8.
                drawRoundRect(color, Offset(i * step + step * 0.2f, size.height - h), Size(step * 0.6f, h), CornerRadius(step * 0.3f))
            } else {
                // Wave mode draws a dot in the middle of each slot at (1 - level) of the height
                // from the top, so higher levels sit higher.
                drawCircle(color, step * 0.18f, Offset(i * step + step / 2, size.height * (1 - level)))
            }
        }
    }
}

@Composable
internal fun UnsupportedEqualizerNotice() =
    Text("Эквалайзер недоступен на этом устройстве", color = FentevelTextMuted)

/** Presets apply at once; "Сохранить" stores the levels, and once saved every later change is stored too. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun EqualizerHeader(saved: Boolean, onSavedChange: (Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Эквалайзер", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Saving sets the caller's saved flag, which disables this button and makes every
            // later change save itself.
            TextButton(onClick = { PlayerStateManager.saveEqualizer(); onSavedChange(true) }, enabled = !saved) { Text("Сохранить") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Preset chips are never shown as selected. A tap applies the preset and, once saved
            // is true, stores it at once.
            listOf("flat" to "Ровно", "bass" to "Басы", "treble" to "Высокие", "voice" to "Голос").forEach { (preset, label) ->
                FilterChip(selected = false, onClick = {
                    PlayerStateManager.equalizerPreset(preset)
                    if (saved) PlayerStateManager.saveEqualizer()
                }, label = { Text(label) })
            }
        }
    }
}

/** One band in millibels within its range; 1000 Hz and up are shown in kHz. */
@Composable
internal fun EqualizerBand(band: Pair<Int, IntRange>, index: Int, saved: Boolean) {
    val (hz, range) = band
    // A band with no stored level reads as 0.
    val level = PlayerStateManager.equalizerLevels[index] ?: 0f
    Column {
        // Levels are in millibels and are shown as dB: 350 shows as "+3.5 дБ". Integer division
        // truncates kHz: 3600 Hz shows as "3 кГц" and 14000 Hz as "14 кГц".
        Text(
            (if (hz >= 1000) "${hz / 1000} кГц" else "$hz Гц") + ": %+.1f дБ".format(level / 100),
            style = MaterialTheme.typography.labelMedium
        )
        // The slider range is the band's own IntRange converted to floats, so each band keeps its
        // own limits.
        Slider(
            value = level,
            onValueChange = {
                PlayerStateManager.setEqualizerBand(index, it)
                if (saved) PlayerStateManager.saveEqualizer()
            },
            valueRange = range.first.toFloat()..range.last.toFloat()
        )
    }
}

/**
 * The footer follows the same saved flag that the header and the bands use.
 */
@Composable
internal fun EqualizerFooter(saved: Boolean) = Text(
    if (saved) "Настройки эквалайзера сохранены" else "Изменения действуют до перезапуска, пока вы их не сохраните",
    color = FentevelTextMuted,
    style = MaterialTheme.typography.bodySmall
)
