/*
 * Lists the offline downloads and lets the user export a finished one to a location they choose,
 * or delete one after confirming. DownloadsScreen holds three pieces of state: the download
 * waiting for export, the download waiting for delete confirmation, and one error message. Rows
 * only report through callbacks. Export runs from the row click, which sets pendingExport, to the
 * system create-document picker, whose result callback reads and clears pendingExport and then
 * calls saveDownload in a coroutine. Delete runs from the row click through a confirmation dialog
 * to OfflineDownloads.remove, and failures from either path go to the single error dialog.
 */
package com.fentevel.app.features.library

import android.app.DownloadManager
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DownloadForOffline
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.data.OfflineDownloads
import com.fentevel.app.core.data.SavedDownload
import com.fentevel.app.core.designsystem.components.AppAlertDialog
import com.fentevel.app.core.designsystem.components.CompactNotice
import com.fentevel.app.core.designsystem.components.EmptyState
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelDestructive
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelSurfaceVariant
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import kotlinx.coroutines.launch

@Composable
fun DownloadsScreen(onBack: () -> Unit) {
    // Shared by every failure source on this screen, so a newer message replaces one not yet
    // dismissed.
    var error by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The CreateDocument contract carries only the suggested file name, so the chosen download is
    // kept here between launch and result.
    var pendingExport by remember { mutableStateOf<SavedDownload?>(null) }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { targetUri ->
        val source = pendingExport
        // Cleared before the check so that a cancelled picker, which delivers a null Uri, also
        // drops the pending export.
        pendingExport = null
        if (targetUri != null && source != null) {
            // The scope comes from rememberCoroutineScope, so the save is cancelled if this screen
            // leaves composition.
            scope.launch {
                saveDownload(source, context, targetUri, onError = { error = it })
            }
        }
    }
    var pendingDelete by remember { mutableStateOf<SavedDownload?>(null) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(FentevelBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(bottom = 180.dp),
    ) {
        item { DownloadsHeader(onBack) }
        item { DownloadsIntro() }
        item { DownloadsNotice() }
        // The header, intro and notice items always show; the empty state is added above a list
        // that then contributes no rows.
        if (OfflineDownloads.entries.isEmpty()) {
            item { EmptyDownloads() }
        }

        // Keys use the download id, so ids must be unique, because LazyColumn rejects duplicate
        // keys; stable keys keep row identity when entries are removed.
        items(OfflineDownloads.entries, key = { it.id }) { download ->
            DownloadsItem(download, exportLauncher, { error = it }, { pendingDelete = it }) {
                pendingExport = it
            }
        }
    }

    // The dialog is visible only while pendingDelete is non-null. Confirming and dismissing both
    // clear it.
    pendingDelete?.let { download ->
        AppAlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        runCatching { OfflineDownloads.remove(download.id) }
                            .onFailure { error = "Не удалось удалить скачивание" }
                        pendingDelete = null
                    },
                ) {
                    DownloadDeleteLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    DownloadCancelLabel()
                }
            },
            title = { DeleteDialogTitle() },
            text = { Text("Будет удалён локальный файл «${download.track.title}».") },
            containerColor = FentevelSurface,
        )
    }

    // Set by export failures, by the not-yet-downloaded guard and by delete failures; it is
    // cleared only by dismissing or pressing the button.
    error?.let { message ->
        AppAlertDialog(
            onDismissRequest = { error = null },
            confirmButton = {
                TextButton(onClick = { error = null }) {
                    OkLabel()
                }
            },
            text = { Text(message) },
            containerColor = FentevelSurface,
        )
    }

}

/**
 * A back button that calls onBack, followed by the screen title.
 */
@Composable
fun DownloadsHeader(onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onBack, Modifier.size(40.dp).clip(CircleShape).background(FentevelSurfaceVariant)) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад", Modifier.size(20.dp), tint = FentevelTextPrimary)
        }
        Spacer(Modifier.width(12.dp))
        Text("Загрузки", color = FentevelTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun DownloadsIntro() {
    Text(
        "Скачанные треки хранятся в памяти приложения и играют без сети.",
        Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        color = FentevelTextMuted,
    )
}

@Composable
fun DownloadsNotice() {
    CompactNotice("Чтобы сохранить трек в файлы телефона, нажмите «Экспорт» и выберите место.")
}

@Composable
fun EmptyDownloads() {
    EmptyState("Скачанных треков пока нет", Icons.Rounded.DownloadForOffline)
}

/** One download: export (only once the file is complete) and delete; the status shows under the title. */
@Composable
fun DownloadsItem(
    download: SavedDownload,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    onError: (String) -> Unit,
    onDelete: (SavedDownload) -> Unit,
    onExport: (SavedDownload) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(download.track.title, color = FentevelTextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                when (download.status) {
                    DownloadManager.STATUS_SUCCESSFUL -> download.track.artist
                    DownloadManager.STATUS_FAILED -> "Не удалось скачать"
                    else -> "Скачивается…"
                },
                color = FentevelTextMuted,
                fontSize = 13.sp,
                maxLines = 1,
            )
        }
        IconButton({
            // Export is refused for anything but a successful download, so a partial or failed
            // file is never offered to the picker.
            if (download.status != DownloadManager.STATUS_SUCCESSFUL) {
                onError("Трек ещё не скачан")
            } else {
                // Set first: the launcher's result reads the pending download.
                onExport(download)
                // The MIME type is mapped through MimeTypeMap, for example audio/mpeg to mp3. If
                // there is no mapping, the subtype after the slash is used, for example
                // audio/x-foo gives x-foo. A type without a slash falls back to the whole string.
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(download.mime) ?: download.mime.substringAfter('/')
                // Only the suggested name, such as "Artist — Title.mp3", is passed; the user may
                // change it, and the picker's MIME type stays application/octet-stream.
                exportLauncher.launch("${download.track.artist} — ${download.track.title}.$extension")
            }
        }) {
            Icon(Icons.Rounded.SaveAlt, "Экспорт", tint = FentevelTextMuted)
        }
        // This only opens the confirmation dialog through pendingDelete; nothing is removed until
        // the user confirms.
        IconButton({ onDelete(download) }) {
            Icon(Icons.Rounded.Delete, "Удалить", tint = FentevelTextMuted)
        }
    }
}

/**
 * The confirm button label is in the destructive colour to mark the irreversible action.
 */
@Composable
fun DownloadDeleteLabel() {
    Text("Удалить", color = FentevelDestructive)
}

@Composable
fun DownloadCancelLabel() {
    Text("Отмена")
}

@Composable
fun DeleteDialogTitle() {
    Text("Удалить скачанный трек?")
}

@Composable
fun OkLabel() {
    Text("Ок")
}
