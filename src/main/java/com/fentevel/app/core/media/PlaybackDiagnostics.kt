/*
 * Keeps a bounded in-memory log of playback events, each cleaned and stamped with elapsed
 * realtime, and renders it as text under a version header.
 */
package com.fentevel.app.core.media

import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.fentevel.app.BuildConfig
import com.fentevel.app.core.network.PublicDiagnostics

object PlaybackDiagnostics {

    private val events = ArrayDeque<String>()

    @Synchronized
    fun record(event: String) {
        // Caps the log at 80 entries by dropping the oldest first.
        if (events.size >= 80) events.removeFirst()
        val safeEvent = PublicDiagnostics.clean(event).orEmpty()
        if (BuildConfig.DEBUG) Log.d("FentevelPlayback", safeEvent)
        events.addLast("${SystemClock.elapsedRealtime()} $safeEvent")
    }

    /**
     * Both methods lock this object, so a report never sees a half-added event.
     */
    @Synchronized
    fun report(): String = buildString {
        appendLine("Fentevel ${BuildConfig.VERSION_NAME} · Android ${Build.VERSION.SDK_INT}")
        appendLine("Состояния: 1=ожидание/ошибка, 2=буферизация, 3=готов, 4=конец")
        appendLine("Буфер: старт 2500мс, после прерывания 5000мс, запас 30000–90000мс")
        events.forEach { appendLine(it) }
    }
}
