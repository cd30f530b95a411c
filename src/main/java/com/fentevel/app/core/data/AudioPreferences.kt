/*
 * Keeps player audio settings in a private SharedPreferences file; until init runs, getters return
 * defaults and setters do nothing.
 */
package com.fentevel.app.core.data

import android.content.Context
import android.content.SharedPreferences

/** Локальные DSP-настройки плеера (эквалайзер, скорость, высота тона). */
object AudioPreferences {
    private var prefs: SharedPreferences? = null
    /**
     * Only the first call binds the file; later calls are ignored.
     */
    fun init(context: Context) { if (prefs == null) prefs = context.getSharedPreferences("fentevel_audio", Context.MODE_PRIVATE) }
    /**
     * Gain per band, so 60 Hz reads key hz_60; NaN or infinite values read as 0.
     */
    fun level(frequency: Int): Float = prefs?.getFloat("hz_$frequency", 0f)?.takeIf { it.isFinite() } ?: 0f
    fun save(levels: List<Pair<Int, Float>>) {
        val editor = prefs?.edit() ?: return
        // Non-finite levels are skipped, leaving the stored value unchanged.
        for ((hz, level) in levels) if (level.isFinite()) editor.putFloat("hz_$hz", level)
        editor.apply()
    }
    /**
     * Clamped on read, so a stored 3.0 reads as 2.0; the setter stores any value.
     */
    fun speed(): Float = prefs?.getFloat("speed", 1f)?.takeIf { it.isFinite() }?.coerceIn(0.5f, 2f) ?: 1f
    fun speed(value: Float) { prefs?.edit()?.putFloat("speed", value)?.apply() }
    fun pitch(): Float = prefs?.getFloat("pitch", 1f)?.takeIf { it.isFinite() }?.coerceIn(0.5f, 2f) ?: 1f
    fun pitch(value: Float) { prefs?.edit()?.putFloat("pitch", value)?.apply() }
    fun reverb(): Boolean = prefs?.getBoolean("reverb", false) ?: false
    fun reverb(value: Boolean) { prefs?.edit()?.putBoolean("reverb", value)?.apply() }
    /**
     * Only 8 or 16 count; any other stored value reads as 0.
     */
    fun spatial(): Int = prefs?.getInt("spatial", 0)?.takeIf { it == 8 || it == 16 } ?: 0
    fun spatial(value: Int) { prefs?.edit()?.putInt("spatial", value)?.apply() }
}
