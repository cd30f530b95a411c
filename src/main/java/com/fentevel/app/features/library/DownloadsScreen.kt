package com.fentevel.app.features.library

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.OfflineDownloads
import com.fentevel.app.core.data.SavedDownload
import com.fentevel.app.core.designsystem.components.AppAlertDialog
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import kotlinx.coroutines.launch

@Composable
fun DownloadsScreen(onBack: () -> Unit) {
    var error by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pendingExport by remember { mutableStateOf<SavedDownload?>(null) }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { targetUri ->
        val source = pendingExport
        // Clear the request before saving so a later or cancelled picker result cannot reuse an
        // earlier download.
        pendingExport = null
        // A null URI means the user closed the picker without choosing a file, so nothing is
        // saved.
        if (targetUri != null && source != null) {
            scope.launch {
                // This scope is cancelled when the screen leaves composition, which stops an
                // unfinished save.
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
        if (OfflineDownloads.entries.isEmpty()) {
            item { EmptyDownloads() }
        }

        // The key is the download id, so ids must be unique. Compose rejects duplicate keys, and
        // rows keep their state when others are removed.
        items(OfflineDownloads.entries, key = { it.id }) { download ->
            DownloadsItem(download, exportLauncher, { error = it }, { pendingDelete = it }) {
                // The launcher's result callback reads this value, so it must be set before the
                // document picker returns.
                pendingExport = it
            }
        }
    }

    // The dialog always closes after confirming, even if removal fails, and the failure then shows
    // in the error dialog.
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

    // One message at a time: a newer error replaces an unread one.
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
