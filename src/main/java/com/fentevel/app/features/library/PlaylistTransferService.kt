package com.fentevel.app.features.library

import com.fentevel.app.core.model.MusicSource
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.BackendCatalog
import com.fentevel.app.core.network.ImportedPlaylist
import com.fentevel.app.core.network.playlistTextLines
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

/**
 * Turns a playlist link, the app's own JSON export, a CSV or «Исполнитель — Трек» lines into an
 * ImportedPlaylist. Text lines are matched in the catalog; lines without a match go to missing.
 */
object PlaylistTransferService {
    private val gson = Gson()

    /** A pasted link is resolved by the backend; any other input is read like a file's text. */
    suspend fun import(input: String, onProgress: (done: Int, total: Int) -> Unit): ImportedPlaylist {
        val text = input.trim()
        if (!text.startsWith("http")) return fromLocalFile("", "", text, onProgress)
        val playlist = BackendCatalog.request("/api/playlist", mapOf("url" to text)).asJsonObject
        return ImportedPlaylist(playlist.get("title")?.asString.orEmpty(), BackendCatalog.tracks(playlist.get("tracks")))
    }

    /**
     * Reads a picked file's text. [name] and [type] (file name and MIME type, may be blank) mark a
     * JSON export, which is also recognised by its content; other text goes through playlistTextLines.
     */
    suspend fun fromLocalFile(name: String, type: String, content: String, onProgress: ((done: Int, total: Int) -> Unit)?): ImportedPlaylist {
        if (name.endsWith(".json") || type.endsWith("json") || content.trimStart().startsWith("{")) {
            return runCatching {
                val export = JsonParser.parseString(content).asJsonObject
                ImportedPlaylist(export.get("title").asString, gson.fromJson<List<Track>>(export.get("tracks"), object : TypeToken<List<Track>>() {}.type))
            }.getOrElse { throw IllegalArgumentException("Файл не похож на экспорт плейлиста FENTEVEL") }
        }
        val lines = playlistTextLines(content)
        val tracks = mutableListOf<Track>()
        val missing = mutableListOf<String>()
        lines.forEachIndexed { index, line ->
            match(line)?.let { tracks += it } ?: missing.add(line)
            onProgress?.invoke(index + 1, lines.size)
        }
        return ImportedPlaylist("", tracks, missing)
    }

    /** Searches the title and takes the first result by the same artist (any result for a line without one). */
    private suspend fun match(line: String): Track? {
        val artist = line.substringBefore(" — ", "").trim()
        val found = BackendCatalog.search(line.substringAfter(" — ").trim(), MusicSource.YANDEX)
        return found.firstOrNull { artist.isEmpty() || it.artist.equals(artist, ignoreCase = true) }
    }
}
