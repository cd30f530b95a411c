package com.fentevel.app.features.community

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each click launches a new coroutine on the caller's scope, so rapid clicks can run playProfileSong
 * several times concurrently.
 */
@Composable
internal fun LazyItemScope.ProfileSheetSongItem(
    scope: CoroutineScope,
    song: JsonObject,
) { OutlinedButton(onClick = { scope.launch { playProfileSong(song) } }, modifier = Modifier.fillMaxWidth()) { ProfileSheetSongButtonContent(song) } }
