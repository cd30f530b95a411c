package com.fentevel.app.features.library

import android.content.Context
import android.net.Uri
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.data.SavedDownload
import com.fentevel.app.core.network.PublicDiagnostics
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveDownload(entry: SavedDownload, context: Context, uri: Uri, onError: (String) -> Unit) {
    try {
        // File writing runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            writeAudioFile(entry, context, uri)
        }
        // Recorded only after the write returns normally, so a failed or cancelled save never
        // appears in the history.
        NotificationHistory.add(
            "export-audio:${System.currentTimeMillis()}",
            "Файл сохранён",
            entry.track.title
        )
    } catch (error: Exception) {
        // Cancellation must propagate instead of being shown as a save error
        if (error is CancellationException) throw error
        // Falls back to a fixed message when the cleaned error message is null.
        onError(PublicDiagnostics.clean(error.message) ?: "Не удалось сохранить файл")
    }
}

/** Copies the downloaded file to the document the user picked; throws when either side cannot be opened. */
fun writeAudioFile(entry: SavedDownload, context: Context, uri: Uri) {
    val output = context.contentResolver.openOutputStream(uri) ?: throw IOException("Не удалось открыть выбранный файл")
    output.use { File(entry.file).inputStream().use { input -> input.copyTo(it) } }
}
