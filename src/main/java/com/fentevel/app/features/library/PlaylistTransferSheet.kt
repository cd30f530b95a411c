/*
 * Turns a pasted link or text, or a picked export file, into an ImportedPlaylist preview, and then
 * saves that preview to the library. All sheet state lives in remembered variables inside the
 * composable. Setter lambdas for that state are passed to two suspend helpers launched on the
 * composition's coroutine scope, so the helpers update the sheet without touching Compose. Each
 * helper sets busy while it runs, clears the error, and ends with either a preview or an error
 * message. The sheet then switches from search mode to save mode, and editing the input switches
 * it back.
 */
package com.fentevel.app.features.library

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.designsystem.components.AppModalBottomSheet
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.network.ImportedPlaylist
import kotlinx.coroutines.launch

@Composable
fun PlaylistTransferSheet(
    onDismiss: () -> Unit,
    initialInput: String = "",
    onSaved: (String) -> Unit,
) {
    // Because remember has no key, a later change to initialInput is ignored while the sheet stays
    // composed.
    var input by remember { mutableStateOf(initialInput) }
    // Stays blank unless the user types a name or fetchPlaylist fills it. When saving, a blank
    // value falls back to the parsed playlist title.
    var title by remember { mutableStateOf("") }
    // A non-null value hides the search button and shows the summary and save button, so at most
    // one of the two buttons is visible.
    var preview by remember { mutableStateOf<ImportedPlaylist?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Shown only while busy, and only fetchPlaylist writes it, so a file import shows whatever
    // text was left from the last search.
    var progress by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // OpenDocument delivers null when the picker is cancelled, and that case does nothing.
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // Runs in the composition's scope, so the read is cancelled if the sheet leaves
            // composition.
            scope.launch {
                importFile(
                    busy = { busy = it },
                    error = { error = it },
                    context = context,
                    uri = uri,
                    input = { input = it },
                    preview = { preview = it },
                )
            }
        }
    }

    AppModalBottomSheet(onDismiss, FentevelBackground) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "Перенести музыку",
                style = MaterialTheme.typography.headlineMedium,
                color = FentevelTextPrimary,
            )
            Text(
                "Ссылка Яндекса или публичного плейлиста VK, экспорт JSON, CSV либо список «Исполнитель — Трек». " +
                    "Для VK подбираем совпадения в каталоге Яндекса и показываем ненайденные треки перед сохранением.",
                color = FentevelTextMuted,
            )
            // The MIME list limits the picker to JSON, plain text and CSV. The button is disabled
            // while busy so two loads cannot overlap.
            TextButton(
                onClick = { filePicker.launch(arrayOf("application/json", "text/plain", "text/csv")) },
                enabled = !busy,
            ) {
                Text("Выбрать файл экспорта")
            }
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                enabled = !busy,
                label = { Text("Название в FENTEVEL (необязательно)") },
            )
            // Every edit drops the preview, so a result found for older text cannot be saved under
            // changed input.
            OutlinedTextField(
                value = input,
                onValueChange = {
                    input = it
                    preview = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 220.dp),
                enabled = !busy,
                label = { Text("Плейлист или список треков") },
            )
            if (busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(progress, color = FentevelTextMuted)
            }
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // For example, 40 matched and 3 unmatched tracks give "Найдено: 40 · Не найдено: 3".
            preview?.let { parsed ->
                Text(
                    "Найдено: ${parsed.tracks.size} · Не найдено: ${parsed.missing.size}",
                    color = FentevelTextPrimary,
                )
                if (parsed.missing.isNotEmpty()) {
                    // Only the first eight missing entries are listed, one per line. With 12
                    // missing, four go unlisted and nothing says so.
                    Text(
                        parsed.missing.take(8).joinToString("\n"),
                        color = FentevelTextMuted,
                    )
                }
                // The save runs synchronously inside the click handler. The notification key is
                // built from the new playlist id, and onSaved receives that same id. The button
                // stays disabled when nothing matched, so an empty playlist cannot be stored.
                Button(
                    onClick = {
                        val saved = LibraryRepository.importPlaylist(
                            title.ifBlank { parsed.title },
                            parsed.tracks,
                        )
                        NotificationHistory.add(
                            "import:${saved.id}",
                            "Плейлист перенесён",
                            "${saved.title} · ${saved.trackCount} треков",
                        )
                        onSaved(saved.id)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    enabled = parsed.tracks.isNotEmpty(),
                ) {
                    Text("Добавить в библиотеку (${parsed.tracks.size})")
                }
            }
            if (preview == null) {
                Button(
                    onClick = {
                        scope.launch {
                            // The current title is passed as a value so that a name the user
                            // already typed is not overwritten by the source's title.
                            fetchPlaylist(
                                input = input,
                                currentTitle = title,
                                busy = { busy = it },
                                error = { error = it },
                                progress = { progress = it },
                                preview = { preview = it },
                                title = { title = it },
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    enabled = input.isNotBlank() && !busy,
                ) {
                    Text("Найти треки")
                }
            }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The dismiss action is the same in both states; only the label changes while a
                // load is running.
                Text(if (busy) "Свернуть" else "Закрыть")
            }
        }
    }
}

/**
 * Reads the picked document as text, copies it into the input field, and parses it into a preview,
 * reporting any thrown message as the error.
 */
private suspend fun importFile(
    busy: (Boolean) -> Unit,
    error: (String?) -> Unit,
    context: Context,
    uri: Uri,
    input: (String) -> Unit,
    preview: (ImportedPlaylist?) -> Unit,
) {
    // The old error and preview are cleared first so neither is shown next to a fresh result.
    busy(true)
    error(null)
    preview(null)
    try {
        // If the resolver returns no stream, orEmpty turns the result into an empty string and
        // parsing still runs. use closes the reader after it is read.
        val content = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Setting input through this setter does not clear the preview, unlike typing in the
        // field, so the preview set next stays visible.
        input(content)
        preview(PlaylistTransferService.fromLocalFile("import", "file", content, null))
    } catch (e: Exception) {
        // Used when the exception carries no message of its own.
        error(e.message ?: "Не удалось прочитать файл")
    } finally {
        // Running in finally means the controls are re-enabled after both success and failure.
        busy(false)
    }
}

/**
 * Resolves the input through PlaylistTransferService.import, streams match progress into the
 * sheet, and on success stores the preview and possibly the title. There is no need to clear the
 * preview first, because this is only reachable while it is null.
 */
private suspend fun fetchPlaylist(
    input: String,
    currentTitle: String,
    busy: (Boolean) -> Unit,
    error: (String?) -> Unit,
    progress: (String) -> Unit,
    preview: (ImportedPlaylist) -> Unit,
    title: (String) -> Unit,
) {
    busy(true)
    error(null)
    progress("Загружаем источник…")
    try {
        // The callback rewrites the progress line on each report; done = 5 with total = 20 shows
        // "найдено совпадений 5 из 20".
        val imported = PlaylistTransferService.import(input) { done, total ->
            progress("Яндекс Музыка: найдено совпадений $done из $total")
        }
        preview(imported)
        // The title is checked as it was at launch, so a name typed during the fetch is replaced
        // by the source title when the fetch finishes.
        if (currentTitle.isBlank()) title(imported.title)
    } catch (e: Exception) {
        error(e.message ?: "Не удалось перенести плейлист")
    } finally {
        // In finally, so a failure also hides the progress bar and re-enables the buttons.
        busy(false)
    }
}
