/*
 * Wraps an equalizer, bass boost and preset reverb on one audio session. The equalizer and bass
 * boost are built in the constructor, and the reverb only when it is first turned on. Every setter
 * does nothing once its effect is missing or released, so release belongs last.
 */
package com.fentevel.app.core.media

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb

/** Equalizer, bass boost and reverb effects bound to an audio session. */
class EqualizerController(private val audioSessionId: Int) {

    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var reverb: PresetReverb? = null

    init {
        try {
            // With session id 0 no effects are created; if bass boost creation throws, an already
            // built equalizer is kept.
            if (audioSessionId != 0) {
                equalizer = Equalizer(0, audioSessionId).apply { enabled = true }
                bassBoost = BassBoost(0, audioSessionId).apply { enabled = true }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** (centerFreqHz, levelRangeMb) per band. */
    fun getBands(): List<Pair<Int, IntRange>> {
        val eq = equalizer ?: return emptyList()
        val range = eq.bandLevelRange
        val minMb = range[0].toInt()
        val maxMb = range[1].toInt()
        return (0 until eq.numberOfBands).map { band ->
            (eq.getCenterFreq(band.toShort()) / 1000) to (minMb..maxMb)
        }
    }

    fun setBandLevel(band: Short, levelMb: Short) {
        equalizer?.setBandLevel(band, levelMb)
    }

    fun setBassStrength(strength: Short) {
        bassBoost?.setStrength(strength)
    }

    /** Turning off always succeeds; turning on reports whether the reverb could be applied. */
    fun setReverb(on: Boolean): Boolean {
        if (!on) {
            runCatching { reverb?.enabled = false }
            return true
        }
        if (audioSessionId == 0) return false
        return runCatching {
            // Reuses the instance from an earlier call, so repeated toggling never stacks reverbs.
            val r = reverb ?: PresetReverb(0, audioSessionId).also { reverb = it }
            r.preset = PresetReverb.PRESET_LARGEHALL
            r.enabled = true
        }.isSuccess
    }

    fun release() {
        // Separate runCatching blocks let each effect be released even when an earlier release
        // throws.
        runCatching { equalizer?.release() }
        runCatching { bassBoost?.release() }
        runCatching { reverb?.release() }
        equalizer = null
        bassBoost = null
        reverb = null
    }
}
