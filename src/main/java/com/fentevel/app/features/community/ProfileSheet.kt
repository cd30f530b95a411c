package com.fentevel.app.features.community

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.Community
import com.fentevel.app.core.data.str
import com.fentevel.app.core.designsystem.components.AppModalBottomSheet
import com.fentevel.app.core.designsystem.components.Avatar
import com.fentevel.app.core.designsystem.components.LoadingIndicator
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.MusicSource
import com.fentevel.app.core.model.Track
import com.google.gson.JsonObject

/** A public profile: name, titles, profile song, published playlists and themes. A hidden or unknown one shows the server's text. */
@Composable
fun ProfileSheet(login: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var profile by remember(login) { mutableStateOf<JsonObject?>(null) }
    var error by remember(login) { mutableStateOf<String?>(null) }
    LaunchedEffect(login) {
        try { profile = Community.profile(login) } catch (t: Throwable) { error = t.clean() }
    }
    AppModalBottomSheet(onDismiss, FentevelBackground) {
        val shown = profile
        when {
            error != null -> Text(error.orEmpty(), Modifier.padding(24.dp))
            shown == null -> LoadingIndicator()
            else -> LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Avatar(login, str(shown, "avatar"), size = 64.dp)
                        Column {
                            Text(str(shown, "name").ifBlank { login }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                            Text("@${str(shown, "login")}", color = FentevelTextMuted)
                            val titles = shown.getAsJsonArray("titles")?.joinToString(" · ") { it.asString }.orEmpty()
                            if (titles.isNotEmpty()) Text(titles)
                        }
                    }
                }
                shown.get("song")?.takeIf { it.isJsonObject }?.let { song -> item { ProfileSheetSongItem(scope, song.asJsonObject) } }
                items(shown.getAsJsonArray("playlists")?.map { it.asJsonObject }.orEmpty()) { playlist ->
                    Column(Modifier.fillMaxWidth().clickable { scope.playPublished(str(playlist, "id")) }) {
                        Text(str(playlist, "title"), fontWeight = FontWeight.SemiBold)
                        Text("${playlist.get("trackCount")?.asInt ?: 0} треков", color = FentevelTextMuted)
                    }
                }
                items(shown.getAsJsonArray("workshop")?.map { it.asJsonObject }.orEmpty()) { theme ->
                    Text("Тема «${str(theme, "title")}»")
                }
            }
        }
    }
}

/** Plays the profile song by its Yandex id. */
internal suspend fun playProfileSong(song: JsonObject) {
    val yandexId = str(song, "yandexId")
    PlayerStateManager.playTrack(
        Track(
            id = "ym_$yandexId",
            title = str(song, "title"),
            artist = str(song, "artist"),
            coverUrl = str(song, "coverUrl"),
            source = MusicSource.entries.firstOrNull { it.name == str(song, "source") } ?: MusicSource.YANDEX,
            yandexId = yandexId,
        ),
    )
}

@Composable
internal fun RowScope.ProfileSheetSongButtonContent(song: JsonObject) {
    Icon(Icons.Rounded.PlayArrow, null)
    Text("${str(song, "title")} — ${str(song, "artist")}", Modifier.padding(start = 8.dp))
}
