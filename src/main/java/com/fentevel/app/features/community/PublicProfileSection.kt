/*
 * Shows and edits the user's own public profile, held as one JsonObject in the remembered state
 * mine and loaded once when the section first composes. Every server call goes through the local
 * act helper, which starts it in the section's coroutine scope and turns any thrown error into the
 * message text at the bottom. The song, publish and remove buttons each run their action and then
 * reload mine, so the song line and the published lists are rebuilt from the fresh object. The
 * workshop sheet is composed outside the column and closes by clearing themesOpen.
 */
package com.fentevel.app.features.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.data.str
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/** The own public profile on the account screen: hide/show, profile song, publishing, removal, workshop themes. */
@Composable
fun PublicProfileSection() {
    val scope = rememberCoroutineScope()
    // mine starts as an empty object, so before the first load there is no song and no published
    // items; every read below uses null-safe lookups.
    val mine = remember { mutableStateOf(JsonObject()) }
    val hidden = remember { mutableStateOf(false) }
    // An empty string means no message; the text at the bottom appears only once something is
    // written here.
    val message = remember { mutableStateOf("") }
    var themesOpen by remember { mutableStateOf(false) }
    // A refusal or a failed call ends as the message.
    fun act(action: suspend () -> Unit) {
        // Each call gets its own coroutine, so taps do not wait for each other and two quick taps
        // can run at the same time. Throwable.clean, defined with WorkshopThemesSheet, turns the
        // error into text.
        scope.launch { try { action() } catch (t: Throwable) { message.value = t.clean() } }
    }
    // The Unit key runs the load once per entry into composition; hidden is true only when the
    // "hidden" field is present and reads as true.
    LaunchedEffect(Unit) { act { loadMyProfile(mine); hidden.value = mine.value.get("hidden")?.asBoolean == true } }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Публичный профиль", style = MaterialTheme.typography.titleLarge)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Скрыть профиль", Modifier.weight(1f))
            // The switch shows hidden.value and never sets it itself; the requested value and the
            // state go to setHiddenAndMessage, so the toggle only moves if that call writes
            // hidden.
            Switch(hidden.value, { value -> act { setHiddenAndMessage(value, hidden, message) } })
        }
        // Only a JSON object under "song" counts; a missing field, JsonNull or any other type
        // shows the no-song text.
        val song = mine.value.get("song")?.takeIf { it.isJsonObject }?.asJsonObject
        Text(if (song == null) "Песня профиля не выбрана" else "Песня профиля: ${str(song, "title")} — ${str(song, "artist")}", color = FentevelTextMuted)
        // If setSongMessage throws, act skips the reload and only the message changes.
        OutlinedButton({ act { setSongMessage(message); loadMyProfile(mine) } }, Modifier.fillMaxWidth()) { Text("Сделать текущий трек песней профиля") }
        // One publish button per library playlist, following the same run-then-reload order.
        LibraryRepository.playlists.forEach { playlist ->
            OutlinedButton({ act { publishPlaylistAndMessage(playlist, message); loadMyProfile(mine) } }, Modifier.fillMaxWidth()) {
                Text("Опубликовать «${playlist.title}»")
            }
        }
        // Published playlists and themes, each removable.
        listOf("playlist" to "playlists", "theme" to "workshop").forEach { (kind, key) ->
            mine.value.getAsJsonArray(key)?.map { it.asJsonObject }?.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(str(item, "title"), Modifier.weight(1f))
                    // The kind, the item itself and mine are handed over, so that call has what it
                    // needs to refresh the list afterwards.
                    TextButton({ act { removeAndReload(kind, item, mine) } }) { Text("Удалить") }
                }
            }
        }
        OutlinedButton({ themesOpen = true }, Modifier.fillMaxWidth()) { Text("Темы мастерской") }
        if (message.value.isNotEmpty()) Text(message.value, color = FentevelTextMuted)
    }
    // The sheet's dismiss callback is the only thing that sets themesOpen back to false.
    if (themesOpen) WorkshopThemesSheet { themesOpen = false }
}
