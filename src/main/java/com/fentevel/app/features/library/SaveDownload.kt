package com.fentevel.app.features.library

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.data.SavedDownload
import com.fentevel.app.core.network.PublicDiagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveDownload(entry: SavedDownload, context: Context, uri: Uri, errorState: MutableState<String?>) {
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
        errorState.value = PublicDiagnostics.clean(error.message) ?: "Не удалось сохранить файл"
    }
}
