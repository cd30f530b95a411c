/*
 * One word of a lyric line with its own start and end times.
 */
package com.fentevel.app.core.model

data class LyricWord(
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
