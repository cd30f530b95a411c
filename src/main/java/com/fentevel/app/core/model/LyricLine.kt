/*
 * One timed lyric line, optionally split into word-level timings.
 */
package com.fentevel.app.core.model

/**
 * The endMs default is timeMs plus four seconds, so a line at 12000 ends at 16000.
 */
data class LyricLine(
    val timeMs: Long,
    val endMs: Long = timeMs + 4_000L,
    val text: String,
    val words: List<LyricWord> = emptyList(),
)
