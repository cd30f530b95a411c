package com.fentevel.app.features.workshop

import com.google.gson.JsonObject
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.features.miniplayer.MiniPlayerPreset

/**
 * Образ оформления: акцент, тема, шрифт, док, прозрачность и сила волны.
 * Сериализуется в JSON с полем версии `schema`.
 */
data class Look(
  val title: String,
  val accent: Long,
  val theme: String,
  val font: String,
  val dock: String,
  val opacity: Float,
  val strength: Float,
) {
  /** Образ в виде JsonObject. */
  fun json(): JsonObject = JsonObject().apply {
    // Marks this field layout as schema version 1.
    addProperty("schema", 1)
    addProperty("title", title)
    addProperty("accent", accent)
    addProperty("theme", theme)
    addProperty("font", font)
    addProperty("dock", dock)
    addProperty("opacity", opacity)
    addProperty("strength", strength)
  }

  /** Применить образ ко всем соответствующим настройкам. */
  fun apply() {
    AppPreferences.accent(accent)
    AppPreferences.theme(theme)
    AppPreferences.fontFamily(font)
    // valueOf throws IllegalArgumentException unless dock exactly matches a preset name. Accent,
    // theme and font are already applied by then.
    AppPreferences.miniPlayer(MiniPlayerPreset.valueOf(dock))
    AppPreferences.opacity(opacity)
    AppPreferences.waveStrength(strength)
  }
}
