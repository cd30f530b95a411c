package com.fentevel.app.core.media


/**
 * Настройки пространственного звучания, общие для [SpatialAudioProcessor].
 */
object SpatialAudio {
    /** Полный цикл ухода левое-центр-право-центр-лево, секунды; 0 — выключено. */
    @Volatile var periodSeconds: Float = 0f
}
