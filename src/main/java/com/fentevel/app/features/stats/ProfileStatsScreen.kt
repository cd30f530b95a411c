/*
 * Builds the profile screen as one LazyColumn: a top bar, a header, counters, a listening-time
 * period filter, the most-favorited artists and the last twelve played tracks. Data is read
 * straight from the LibraryRepository, ListeningStats and AppPreferences singletons during
 * composition. Profile edits go back through AppPreferences.profile, from either the image picker
 * or the name dialog. The chosen period is saveable state in ProfileStatsScreen; it is passed down
 * to ProfilePeriodFilter, which reports changes back through its callback. Artist avatars are
 * fetched per name from FentevelApiClient, and a person icon is drawn when no image is available.
 */
package com.fentevel.app.features.stats

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.data.ListeningStats
import com.fentevel.app.core.designsystem.components.AppAlertDialog
import com.fentevel.app.core.designsystem.components.EmptyState
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.FentevelApiClient
import com.fentevel.app.features.library.PlayTrackAction
import java.time.LocalDate

@Composable
fun ProfileStatsScreen(
    onOpenMarket: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onOpenArtist: (String) -> Unit = {},
    onTrackClick: (Track) -> Unit = {},
) {
    val context = LocalContext.current
    // Starts at 0, which ProfilePeriodFilter maps to a null since date. It is saveable, so the
    // selection survives configuration changes.
    var period by rememberSaveable { mutableIntStateOf(0) }
    // Passed into ProfileHeader as well; whenever it holds true, the name dialog at the bottom of
    // this function is shown.
    val editingProfile = remember { mutableStateOf(false) }
    // Keyed on the stored name, so the draft goes back to the saved value whenever that value
    // changes, for example right after a save.
    var editingName by remember(AppPreferences.profileName) { mutableStateOf(AppPreferences.profileName) }
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        onResult = remember(context) { {
            // The result is null when the user closes the document picker without choosing a file;
            // in that case nothing is stored.
            if (it != null) {
                // A persistable grant keeps the URI readable after the app restarts. If the
                // provider offers no persistable grant, the call throws; runCatching swallows
                // that, and the URI is still saved below.
                runCatching { context.contentResolver.takePersistableUriPermission(it, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                // Keeps the current name and replaces only the avatar URI.
                AppPreferences.profile(AppPreferences.profileName, it.toString())
            }
        } },
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(FentevelBackground).statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 180.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item { ProfileTopBar(onOpenSettings) }
        item { ProfileHeader(imagePicker, onOpenMarket, editingProfile) }
        item { ProfileCounters() }
        item { ProfilePeriodFilter(period) { period = it } }
        item { FavoriteArtistsTitle() }

        // Counts favorites per artist and keeps the 20 largest groups. For example, three
        // favorites by A and one by B give [A, B]. Because the entries come from groupBy, each
        // artist appears once.
        val favoriteArtists = LibraryRepository.favorites
            .groupBy { it.artist }
            .entries
            .sortedByDescending { it.value.size }
            .take(20)
        if (favoriteArtists.isEmpty()) {
            item { EmptyFavoriteArtists() }
        } else {
            item {
                FavoriteArtistsRow(favoriteArtists, onOpenArtist)
            }
        }

        item { RecentTracksTitle() }
        // This empty state is only added when history is empty; in that case the items call below
        // adds nothing.
        if (LibraryRepository.history.isEmpty()) {
            item { EmptyHistory() }
        }
        // Shows the same twelve-entry slice that RecentTrackItem passes as the play queue. Item
        // keys must be unique, so a track id repeated within these twelve entries would make
        // LazyColumn throw.
        items(LibraryRepository.history.take(12), key = { it.id }) { track ->
            RecentTrackItem(track, onTrackClick, onOpenArtist)
        }
        item { LocalStatsNote() }
    }

    if (editingProfile.value) {
        // Confirm saves the trimmed draft and keeps the current avatar URI. Confirm is disabled
        // while the draft is blank, and the field cuts input to 32 characters. Dismissing or
        // pressing cancel only closes the dialog.
        AppAlertDialog(
            onDismissRequest = { editingProfile.value = false },
            confirmButton = {
                TextButton(onClick = {
                    AppPreferences.profile(editingName.trim(), AppPreferences.avatarUri)
                    editingProfile.value = false
                }, enabled = editingName.isNotBlank()) { ProfileSaveText() }
            },
            dismissButton = { TextButton(onClick = { editingProfile.value = false }) { ProfileCancelText() } },
            title = { ProfileNameDialogTitle() },
            text = { OutlinedTextField(value = editingName, onValueChange = { editingName = it.take(32) }, label = { ProfileNameLabel() }, singleLine = true) },
            containerColor = FentevelSurface,
        )
    }
}

/**
 * Shows one artist as a clickable tile: a round avatar plus a name limited to two lines.
 */
@Composable
private fun FavoriteArtistAvatar(name: String, onClick: () -> Unit) {
    // Restarts whenever name changes. The value stays null until the fetch returns, and it stays
    // null when no detail is found or the avatar URL is blank.
    val imageUrl by produceState<String?>(initialValue = null, name) {
        value = FentevelApiClient.getArtistDetail(name)?.avatarUrl?.takeIf { it.isNotBlank() }
    }
    // Keyed on the URL, so a new URL gets a fresh attempt even after an earlier one failed.
    var imageFailed by remember(imageUrl) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .width(104.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier.size(88.dp).clip(CircleShape).background(FentevelSurface),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is always drawn, and the image is stacked on top of it. The icon therefore
            // shows while the image loads and after the image is dropped on error.
            Icon(Icons.Rounded.Person, null, modifier = Modifier.size(36.dp), tint = FentevelTextMuted)
            if (imageUrl != null && !imageFailed) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    onError = { imageFailed = true },
                )
            }
        }
        Text(
            name,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun ProfileTopBar(onOpenSettings: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Профиль", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        IconButton(onClick = onOpenSettings) { Icon(Icons.Rounded.Settings, "Настройки") }
    }
}

@Composable
internal fun ProfileCounters() {
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // Each pair becomes one column, with the count printed above its label. The counts are
        // read on every recomposition.
        listOf(
            "Избранное" to LibraryRepository.favorites.size,
            "Плейлисты" to LibraryRepository.playlists.size,
            "Прослушано треков" to ListeningStats.tracks.size,
        ).forEach { (label, count) ->
            Column {
                Text("$count", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(label, style = MaterialTheme.typography.labelMedium, color = FentevelTextMuted)
            }
        }
    }
}

/** The chips of [ListeningTimeContent] are the filter; the totals are ListeningStats.period for the chosen one. */
@Composable
internal fun ProfilePeriodFilter(period: Int, onSelect: (Int) -> Unit) {
    // This is a local copy that ListeningTimeContent can write to. Keying it on period resyncs the
    // copy whenever the parent passes a different value.
    val periodState = remember(period) { mutableIntStateOf(period) }
    // Forwards only real changes. When the parent's period already matches the local value, for
    // example after the resync above, no callback fires.
    LaunchedEffect(periodState.intValue) { if (periodState.intValue != period) onSelect(periodState.intValue) }
    val today = LocalDate.now()
    // 1 gives today minus six days, 2 gives today minus one month, and 3 gives today minus one
    // year. 0, and any other value, pass null.
    val since = when (periodState.intValue) {
        1 -> today.minusDays(6)
        2 -> today.minusMonths(1)
        3 -> today.minusYears(1)
        else -> null
    }
    val totals = ListeningStats.period(since)
    // The first argument is the sum of all returned milliseconds. For example, entries of 60000
    // and 30000 give 90000. The same list is also passed in full.
    ListeningTimeContent(totals.sumOf { it.milliseconds }, totals, periodState, today)
}

@Composable
internal fun FavoriteArtistsTitle() =
    Text("Любимые исполнители", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)

@Composable
internal fun EmptyFavoriteArtists() = EmptyState("Добавьте треки в избранное, и здесь появятся их исполнители", Icons.Rounded.Person)

@Composable
internal fun FavoriteArtistsRow(artists: List<Map.Entry<String, List<Track>>>, onOpenArtist: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Artist names are unique keys here because they come from groupBy. Each tile opens the
        // artist page for its own name.
        items(artists, key = { it.key }) { FavoriteArtistAvatar(it.key) { onOpenArtist(it.key) } }
    }
}

@Composable
internal fun RecentTracksTitle() =
    Text("Недавно прослушанные", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)

@Composable
internal fun EmptyHistory() = EmptyState("Здесь появятся треки, которые вы слушали", Icons.Rounded.History)

/** A tap plays the track inside the recent list, then calls [onTrackClick]; the artist opens its page. */
@Composable
internal fun LazyItemScope.RecentTrackItem(track: Track, onTrackClick: (Track) -> Unit, onOpenArtist: (String) -> Unit) {
    // The queue is the first twelve history entries, the same slice ProfileStatsScreen lists, so
    // the playback order matches what the user sees.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .clickable(onClick = PlayTrackAction(LibraryRepository.history.take(12), track, onTrackClick)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AsyncImage(track.coverUrl, null, Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)).background(FentevelSurface), contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f)) {
            Text(track.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The artist name has its own clickable, so a tap on the name opens the artist instead
            // of reaching the row's play action.
            Text(
                track.artist,
                Modifier.clickable { onOpenArtist(track.artist) },
                color = FentevelTextMuted,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Shown as the last item of the list, after the recent tracks.
 */
@Composable
internal fun LocalStatsNote() =
    Text("Статистика прослушивания хранится только на этом устройстве.", color = FentevelTextMuted, style = MaterialTheme.typography.bodySmall)

/**
 * This and the next three functions supply the button, title and field texts for the name dialog
 * in ProfileStatsScreen.
 */
@Composable
internal fun ProfileSaveText() = Text("Сохранить")

@Composable
internal fun ProfileCancelText() = Text("Отмена")

@Composable
internal fun ProfileNameDialogTitle() = Text("Имя профиля")

@Composable
internal fun ProfileNameLabel() = Text("Имя пользователя")
