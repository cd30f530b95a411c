/*
 * Turns pasted playlist text into one line per track. The text is parsed as CSV first. If the
 * header row names both a title column and an artist column, each non-blank data row becomes
 * "artist — title". Otherwise the raw text is split into trimmed, non-blank lines.
 */
package com.fentevel.app.core.network

fun playlistTextLines(text: String): List<String> {
    // Minimal CSV reader: quoted fields, doubled quotes and newline-separated rows.
    val rows = mutableListOf<MutableList<String>>()
    var row = mutableListOf<String>()
    val field = StringBuilder()
    var quoted = false
    var index = 0
    while (index < text.length) {
        val char = text[index]
        when {
            // Inside quotes, a doubled quote emits one literal quote, and the extra index step
            // skips its second character.
            char == '"' && quoted && text.getOrNull(index + 1) == '"' -> { field.append('"'); index += 1 }
            char == '"' -> quoted = !quoted
            char == ',' && !quoted -> { row += field.toString(); field.clear() }
            char == '\n' && !quoted -> { row += field.toString().trimEnd(*charArrayOf()); field.clear(); rows += row; row = mutableListOf() }
            else -> field.append(char)
        }
        index += 1
    }
    // Flushes the final row when the text does not end with a newline.
    if (field.isNotEmpty() || row.isNotEmpty()) { row += field.toString().trimEnd(*charArrayOf()); rows += row }
    val header = rows.firstOrNull().orEmpty().map { it.trim().removePrefix("").lowercase() }
    val title = header.indexOfFirst { it in setOf("track name", "track_name", "track", "name", "title", "", "") }
    val artist = header.indexOfFirst { it in setOf("artist name(s)", "artist name", "artist_name", "artist", "artists", "", "") }
    // Unclosed quotes and rows without a title or artist throw only in CSV mode, so the plain-text
    // fallback never fails on malformed quoting.
    return if (title < 0 || artist < 0) text.lines().map { it.trim().replace(Regex(""), "") }.filter { it.isNotBlank() } else {
        require(!quoted) { "CSV содержит незакрытые кавычки" }
        rows.drop(1).filter { row -> row.any(String::isNotBlank) }.map { row ->
            val name = row.getOrNull(title)?.trim().orEmpty()
            val by = row.getOrNull(artist)?.trim().orEmpty()
            require(name.isNotBlank() && by.isNotBlank()) { "В CSV есть строка без трека или исполнителя" }
            by + " — " + name
        }
    }
}
