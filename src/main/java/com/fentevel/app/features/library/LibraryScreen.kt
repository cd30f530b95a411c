/*
 * Builds the library tab as one LazyColumn: action tiles, filter chips, then favourites, history
 * and playlist sections chosen by the selected chip. LibraryScreen owns all screen-local state
 * (the chosen filter, whether the create dialog or transfer sheet is open, the draft playlist
 * name) and hands plain callbacks down to the stateless item composables. Data is read straight
 * from LibraryRepository during composition: favourites, playlists and history are read directly,
 * and new playlists are created and tracks added through it. Navigation leaves the screen only
 * through the three callbacks passed in, most of it through onOpenPlaylist with a playlist id.
 */
package com.fentevel.app.features.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DownloadForOffline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.designsystem.components.AppAlertDialog
import com.fentevel.app.core.designsystem.components.EmptyState
import com.fentevel.app.core.designsystem.components.SectionHeader
import com.fentevel.app.core.designsystem.theme.CardShape
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelBorder
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.model.Playlist
import com.fentevel.app.core.model.Track

/**
 * Entry composable for the tab; its three callbacks default to no-ops, so the screen can be shown
 * without any navigation wired up.
 */
@Composable
fun LibraryScreen(
    onDownloads: () -> Unit = {},
    onOpenPlaylist: (String) -> Unit = {},
    onTrackClick: (Track) -> Unit = {},
) {
    // The filter is stored as the chip's label text, and every section check below compares
    // against these exact strings, so renaming a label in the list means changing each comparison
    // too.
    var selectedFilter by remember { mutableStateOf("Все") }
    val filters = listOf("Все", "Плейлисты", "Избранное", "История")

    var showTransfer by remember { mutableStateOf(false) }

    // The transfer sheet is composed outside the LazyColumn, so it shows over the list whenever
    // the flag is true; on save it closes itself first and then navigates to the saved playlist's
    // id.
    if (showTransfer) {
        PlaylistTransferSheet(
            onDismiss = { showTransfer = false },
            onSaved = { playlistId ->
                showTransfer = false
                onOpenPlaylist(playlistId)
            },
        )
    }

    var showCreateDialog by remember { mutableStateOf(false) }
    // Draft text for the create dialog; it survives closing the dialog with Cancel and is cleared
    // only after a successful create.
    var newPlaylistName by remember { mutableStateOf("") }

    // Only the count of favourites is taken here; FavoritesItem reads the favourites list again
    // itself to build its play action.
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
                            // Only reached when the trimmed name is non-empty; a name of only
                            // spaces leaves the dialog open and changes nothing. The new
                            // playlist's id is used for navigation right after it is created.
                            val created = LibraryRepository.createPlaylist(name)
                            // Clearing the draft before closing means the next time the dialog
                            // opens it starts with an empty field.
                            newPlaylistName = ""
                            showCreateDialog = false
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

    // The 160 dp bottom content padding lets the last rows scroll up past that much space at the
    // bottom of the screen.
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
            // onDownloads handles the item's own navigation; onTransfer opens the playlist transfer
            // sheet.
            DownloadsAndTransferItem(
                onDownloads = onDownloads,
                onTransfer = { showTransfer = true },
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

        // Section choice by filter: "Все" shows favourites and playlists but not history,
        // "Избранное" only favourites, "Плейлисты" only playlists, and "История" only history.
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
            // On an empty history only this message item is added; the items call below then adds
            // nothing, since the list it gets is empty.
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

            // A copy of the history is taken so the lazy items work on a fixed list for this
            // composition.
            val historyTracks = LibraryRepository.history.toList()

            // Keys are prefixed with "history:" and built from the track id, so each id may appear
            // at most once in the history for the keys to stay unique within the LazyColumn.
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

@Composable
fun PlaylistCreateItem(onClick: () -> Unit) {
    // A single full-row tile; inside a Row the tile's weight of 1 makes it take the whole width.
    Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        LibraryAction(Icons.Rounded.Add, "Создать плейлист", onClick)
    }
}

/** Two tiles side by side: the downloads screen and the playlist transfer sheet. */
@Composable
fun DownloadsAndTransferItem(onDownloads: () -> Unit, onTransfer: () -> Unit) {
    // Both tiles carry weight 1, so they split the width equally, with a 10 dp gap between them.
    Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        LibraryAction(Icons.Rounded.DownloadForOffline, "Загрузки", onDownloads)
        LibraryAction(Icons.Rounded.SwapHoriz, "Перенести", onTransfer)
    }
}

/**
 * Declared on RowScope so it can use weight; it can only be called inside a Row. The whole tile is
 * clipped to CardShape before it is made clickable, so the press ripple keeps the card's shape.
 */
@Composable
private fun RowScope.LibraryAction(icon: ImageVector, text: String, onClick: () -> Unit) {
    Row(
        Modifier.weight(1f).clip(CardShape).background(FentevelSurface).clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label text next to it already names the
        // action.
        Icon(icon, null, tint = FentevelTextPrimary)
        Spacer(Modifier.width(12.dp))
        Text(text, color = FentevelTextPrimary, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun FilterChipsItem(filters: List<String>, selectedFilter: String, onFilterSelected: (String) -> Unit) {
    // Horizontal scroll lets the chips run past the screen edge instead of wrapping or squeezing
    // when the labels don't fit.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One chip per label; a chip is marked selected by plain string equality with
        // selectedFilter and reports its own label when tapped.
        filters.forEach { filter ->
            FilterChip(selected = filter == selectedFilter, onClick = { onFilterSelected(filter) }, label = { Text(filter) })
        }
    }
}

/** The favourites card: a tap opens the reserved "favorites" playlist, the play button plays it from the top. */
@Composable
fun FavoritesItem(onOpenPlaylist: (String) -> Unit, onTrackClick: (Track) -> Unit, favCount: Int) {
    // Modifier order matters here: the first padding is the outer margin, then the clip,
    // background and click area form the card, and the last padding is the space inside it.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(CardShape).background(FentevelSurface)
            .clickable { onOpenPlaylist("favorites") }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Favorite, null, Modifier.size(36.dp), tint = FentevelTextPrimary)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text("Любимые треки", color = FentevelTextPrimary, fontWeight = FontWeight.Bold)
            // The count comes from the caller rather than from the list read below, so the two can
            // differ if the caller passes a different number.
            Text("$favCount треков", color = FentevelTextMuted, fontSize = 13.sp)
        }
        val favorites = LibraryRepository.favorites.toList()
        // The play button is composed only when there are favourites, which also keeps first()
        // from being called on an empty list. The whole favourites list is passed with its first
        // track as the one to start from.
        if (favorites.isNotEmpty()) IconButton(PlayTrackAction(favorites, favorites.first(), onTrackClick)) {
            Icon(Icons.Rounded.PlayArrow, "Слушать", tint = FentevelTextPrimary)
        }
    }
}

@Composable
fun HistoryTrackItem(track: Track, onTrackClick: (Track) -> Unit) {
    // Tapping a history row passes the whole current history list together with the tapped track
    // to PlayTrackAction.
    LibraryTrackRow(track, PlayTrackAction(LibraryRepository.history.toList(), track, onTrackClick)) {
        // FavoriteIcon is called with the current favourite state and its result is invoked right
        // away with the trailing parentheses to draw the icon.
        IconButton(ToggleFavoriteAction(track)) { FavoriteIcon(LibraryRepository.isFavorite(track.id))() }
        AddToPlaylistMenu(track)
    }
}

/** A track's menu: one entry per library playlist adds the track to it. */
@Composable
fun AddToPlaylistMenu(track: Track) {
    // Each track row keeps its own open flag, so opening one row's menu leaves the others closed.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton({ open = true }) { Icon(Icons.Rounded.MoreVert, "Добавить в плейлист", tint = FentevelTextMuted) }
        DropdownMenu(open, { open = false }) {
            // With no playlists the menu shows a single hint entry that only closes the menu; the
            // forEach below then adds nothing.
            if (LibraryRepository.playlists.isEmpty()) DropdownMenuItem({ Text("Сначала создайте плейлист") }, { open = false })
            LibraryRepository.playlists.forEach { playlist ->
                DropdownMenuItem({ Text("В «${playlist.title}»") }, {
                    // The track is added to the chosen playlist first and the menu is closed after
                    // that, on the same tap.
                    LibraryRepository.addTrackToPlaylist(playlist.id, track)
                    open = false
                })
            }
        }
    }
}

@Composable
fun PlaylistsItem(playlists: List<Playlist>, onOpenPlaylist: (String) -> Unit) {
    Column {
        SectionHeader("Плейлисты")
        // The empty-state text shows only for an empty list; the loop that follows then draws no
        // rows, so only the header and this message appear.
        if (playlists.isEmpty()) EmptyState("Плейлистов пока нет")
        playlists.forEach { playlist ->
            Row(
                Modifier.fillMaxWidth().clickable { onOpenPlaylist(playlist.id) }.padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The surface colour fills the 52 dp box behind the cover, and Crop fills the
                // square, cutting off whatever part of the image does not fit.
                AsyncImage(playlist.coverUrl, null, Modifier.size(52.dp).clip(CardShape).background(FentevelSurface), contentScale = ContentScale.Crop)
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(playlist.title, color = FentevelTextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${playlist.trackCount} треков", color = FentevelTextMuted, fontSize = 13.sp)
                }
            }
        }
    }
}

/** Cover, title and artist of a track with its actions at the end; shared by history and playlist rows. */
@Composable
internal fun LibraryTrackRow(track: Track, onClick: () -> Unit, onArtist: () -> Unit = onClick, actions: @Composable () -> Unit) {
    // The row's click and the artist click are separate; onArtist defaults to onClick, so tapping
    // the artist line behaves like tapping the row unless the caller passes a different handler.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(track.coverUrl, null, Modifier.size(48.dp).clip(CardShape).background(FentevelSurface), contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(track.title, color = FentevelTextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The artist is one line with no ellipsis set, unlike the title above, which ends in
            // an ellipsis when it is too long.
            Text(track.artist, Modifier.clickable(onClick = onArtist), color = FentevelTextMuted, fontSize = 13.sp, maxLines = 1)
        }
        // The actions are drawn after the weighted text column, so they keep their own width at
        // the end of the row and the text takes the rest of the space.
        actions()
    }
}
