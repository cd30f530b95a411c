package com.fentevel.app.core.network

import com.fentevel.app.core.model.LyricWord

fun timedLyricWords(body: String, lineEndMs: Long): List<LyricWord> {
    val marks = Regex("""<(\d+):(\d+(?:\.\d+)?)>([^<]*)""").findAll(body).toList()
    // Each word lasts until the next mark, or until the end of the line for the last one.
    return marks.mapIndexedNotNull { index, match ->
        val text = match.groupValues[3].trim()
        if (text.isEmpty()) null else {
            val start = timestamp(match)
            val end = marks.getOrNull(index + 1)?.let(::timestamp) ?: lineEndMs
            if (end <= start || start < 0 || end > lineEndMs) null else LyricWord(text, start, end)
        }
    }
}

private fun timestamp(match: MatchResult): Long =
    match.groupValues[1].toLong() * 60_000 + (match.groupValues[2].toDouble() * 1000).toLong()
