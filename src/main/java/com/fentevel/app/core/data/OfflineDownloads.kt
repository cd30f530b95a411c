package com.fentevel.app.core.data

import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.FentevelApiClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Tracks saved into the app's own storage for playback without network. Status codes are
 * DownloadManager's (running 2, successful 8, failed 16), as SavedDownload's defaults are.
 */
object OfflineDownloads {
    private val gson = Gson()
    private var prefs: SharedPreferences? = null
    private var folder: File? = null

    var entries by mutableStateOf<List<SavedDownload>>(emptyList())
        private set

    fun init(context: Context) {
        // Only the first call loads, as the other stores do.
        if (prefs != null) return
        prefs = context.getSharedPreferences("fentevel_downloads", Context.MODE_PRIVATE)
        folder = File(context.filesDir, "downloads")
        entries = runCatching {
            gson.fromJson<List<SavedDownload>>(prefs?.getString("entries", "[]"), object : TypeToken<List<SavedDownload>>() {}.type)
        }.getOrNull() ?: emptyList()
    }

    /** The track with its downloaded file as audioUrl, or null while there is no complete file. */
    fun playable(track: Track): Track? = entries
        .firstOrNull { it.track.id == track.id && it.status == DownloadManager.STATUS_SUCCESSFUL && File(it.file).isFile }
        ?.let { track.copy(audioUrl = Uri.fromFile(File(it.file)).toString()) }

    /** Forgets the download and deletes its file. */
    fun remove(id: Long) {
        entries.firstOrNull { it.id == id }?.let { File(it.file).delete() }
        store { list -> list.filter { it.id != id } }
    }

    /**
     * Fetches the track's audio (its own URL, else the backend stream by Yandex id) into app storage.
     * A track already downloaded is skipped; a failure leaves a failed entry and is thrown.
     */
    suspend fun save(track: Track): Unit = withContext(Dispatchers.IO) {
        if (playable(track) != null) return@withContext
        val dir = checkNotNull(folder) { "Загрузки ещё не готовы" }.apply { mkdirs() }
        val url = track.audioUrl.ifEmpty { "${FentevelApiClient.hostUrl}/api/yandex/stream/${track.yandexId}" }
        val id = (entries.maxOfOrNull { it.id } ?: 0L) + 1
        val entry = SavedDownload(id, track, File(dir, id.toString()).path, DownloadManager.STATUS_RUNNING)
        store { it + entry }
        try {
            val request = Request.Builder().url(FentevelApiClient.normalizeUrl(url)).build()
            FentevelApiClient.client.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) throw IOException("Не удалось скачать «${track.title}»: ${response.code}")
                File(entry.file).outputStream().use { body.byteStream().copyTo(it) }
                val done = entry.copy(
                    status = DownloadManager.STATUS_SUCCESSFUL,
                    bytes = File(entry.file).length(),
                    total = body.contentLength(),
                    mime = body.contentType()?.let { "${it.type}/${it.subtype}" } ?: entry.mime,
                )
                store { list -> list.map { if (it.id == id) done else it } }
            }
        } catch (e: Exception) {
            File(entry.file).delete()
            store { list -> list.map { if (it.id == id) it.copy(status = DownloadManager.STATUS_FAILED) else it } }
            throw e
        }
    }

    @Synchronized
    private fun store(change: (List<SavedDownload>) -> List<SavedDownload>) {
        entries = change(entries)
        prefs?.edit()?.putString("entries", gson.toJson(entries))?.apply()
    }
}
