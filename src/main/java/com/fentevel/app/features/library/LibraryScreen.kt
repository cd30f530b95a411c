package com.fentevel.app.features.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.designsystem.components.AppAlertDialog
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelBorder
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.model.Track

@Composable
fun LibraryScreen(
    onDownloads: () -> Unit = {},
    onOpenPlaylist: (String) -> Unit = {},
    onTrackClick: (Track) -> Unit = {},
) {
    // The chosen label is compared by exact string below, so renaming an entry in filters needs
    // the same change in each check. Held with remember, it returns to "Все" when the activity is
    // recreated.
    var selectedFilter by remember { mutableStateOf("Все") }
    val filters = listOf("Все", "Плейлисты", "Избранное", "История")

    var showTransfer by remember { mutableStateOf(false) }

    if (showTransfer) {
        // Drawn outside the list, so the sheet stays up whatever filter is chosen. On import it
        // closes first and then opens the imported playlist.
        PlaylistTransferSheet(
            onDismiss = { showTransfer = false },
            onImported = { playlistId ->
                showTransfer = false
                onOpenPlaylist(playlistId)
            },
        )
    }

    var showCreateDialog by remember { mutableStateOf(false) }
    // Cleared only after a successful create; Cancel or dismissing keeps the typed text for the
    // next time the dialog opens.
    var newPlaylistName by remember { mutableStateOf("") }

    val favCount = LibraryRepository.favorites.size
    val playlists = LibraryRepository.playlists

    if (showCreateDialog) {
        AppAlertDialog(
            onDismissRequest = { showCreateDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        val name = newPlaylistName.trim()
                        if (name.isNotEmpty()) {
                            // A blank or whitespace-only name does nothing and the dialog stays
                            // open; the name is stored trimmed.
                            val created = LibraryRepository.createPlaylist(name)
                            newPlaylistName = ""
                            showCreateDialog = false
                            // The input is reset and the dialog closed before navigating, so
                            // returning to this screen does not show the old dialog.
                            onOpenPlaylist(created.id)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FentevelTextPrimary,
                        contentColor = FentevelBackground,
                    ),
                ) { Text("Создать") }
            },
            dismissButton = {
                TextButton(onClick = { showCreateDialog = false }) { Text("Отмена") }
            },
            title = { Text("Новый плейлист") },
            text = {
                Column {
                    Text(
                        "Введите название плейлиста:",
                        color = FentevelTextMuted,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = newPlaylistName,
                        onValueChange = { newPlaylistName = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = FentevelTextPrimary,
                            unfocusedTextColor = FentevelTextPrimary,
                            focusedBorderColor = FentevelTextPrimary,
                            unfocusedBorderColor = FentevelBorder,
                        ),
                    )
                }
            },
            containerColor = FentevelSurface,
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(FentevelBackground)
            .statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 160.dp),
    ) {
        item {
            // Кнопка создания плейлиста
            PlaylistCreateItem(onClick = { showCreateDialog = true })
        }

        item {
            // onDownloads handles the item's own navigation; onClick opens the playlist transfer
            // sheet.
            DownloadsItem(
                onDownloads = onDownloads,
                onClick = { showTransfer = true },
            )
        }

        // Фильтры
        item {
            FilterChipsItem(
                filters = filters,
                selectedFilter = selectedFilter,
                onFilterSelected = { selectedFilter = it },
            )
        }

        // "Все" shows favorites and playlists but never history, which appears only under
        // "История".
        if (selectedFilter == "Все" || selectedFilter == "Избранное") {
            item {
                FavoritesItem(
                    onOpenPlaylist = onOpenPlaylist,
                    onTrackClick = onTrackClick,
                    favCount = favCount,
                )
            }
        }

        if (selectedFilter == "История") {
            // With empty history this placeholder is the only entry, since items() below then adds
            // nothing.
            if (LibraryRepository.history.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                "История пуста",
                                style = TextStyle(color = FentevelTextPrimary, fontSize = 14.sp),
                            )
                            Text(
                                "Слушай музыку — она появится здесь",
                                style = TextStyle(color = FentevelTextMuted, fontSize = 13.sp),
                            )
                        }
                    }
                }
            }

            // Copies the history into a List for items().
            val historyTracks = LibraryRepository.history.toList()

            // LazyColumn throws on duplicate keys, so one track id appearing twice in history
            // would crash this list.
            items(historyTracks, key = { "history:${it.id}" }) { track ->
                HistoryTrackItem(
                    track = track,
                    onTrackClick = onTrackClick,
                )
            }
        }

        // Секция плейлистов
        if (selectedFilter == "Все" || selectedFilter == "Плейлисты") {
            item {
                PlaylistsItem(
                    playlists = playlists,
                    onOpenPlaylist = onOpenPlaylist,
                )
            }
        }
    }
}
