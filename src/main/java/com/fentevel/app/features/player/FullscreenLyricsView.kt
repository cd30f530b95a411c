/*
 * Shows the current track's lyrics full screen, reading the track, the playback position, the
 * loading state and the lyric settings directly from PlayerStateManager and AppPreferences on each
 * composition. Lyrics count as synced when any line has a positive endMs; then the current line is
 * found by binary search on the position, the list scrolls to keep it near the top, and a tap
 * seeks to the tapped line. Plain lyrics are shown smaller, all in the bright colour, with nothing
 * highlighted and taps off. When there are no lines, a loading indicator or an error text replaces
 * the list.
 */
package com.fentevel.app.features.player

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.designsystem.components.LoadingIndicator
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.LyricLine
import com.fentevel.app.core.network.LyricLineTimeComparator

/**
 * Lyrics of the current track. Synced lines (plain lyrics come with endMs 0) highlight the line whose
 * time has come and seek to a line on tap.
 */
@Composable
fun FullscreenLyricsView(onBack: () -> Unit) {
    val track = PlayerStateManager.currentTrack
    val lines = track?.lyrics.orEmpty()
    // A single line with a positive endMs is enough to treat the whole text as synced.
    val synced = lines.any { it.endMs > 0 }
    // The last line starting at or before the position; -1 before the first one.
    val current = if (!synced) -1 else lines.binarySearch(LyricLine(PlayerStateManager.elapsedMs, text = ""), LyricLineTimeComparator())
        .let { if (it >= 0) it else -it - 2 }
    val listState = rememberLazyListState()
    // The effect restarts whenever current changes and scrolls so the current line sits about two
    // items below the top: current 5 scrolls to item 3, current 1 to item 0. Values 0 and -1 do
    // not scroll.
    LaunchedEffect(current) { if (current > 0) listState.animateScrollToItem((current - 2).coerceAtLeast(0)) }
    // Any value other than "serif" or "mono" falls back to the default font.
    val font = when (AppPreferences.lyricFont) {
        "serif" -> FontFamily.Serif
        "mono" -> FontFamily.Monospace
        else -> FontFamily.Default
    }
    Column(Modifier.fillMaxSize().background(FentevelBackground).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад") }
            Column {
                Text(track?.title.orEmpty(), fontWeight = FontWeight.Bold, maxLines = 1)
                Text(track?.artist.orEmpty(), color = FentevelTextMuted, maxLines = 1)
            }
        }
        when {
            // The indicator shows only while there are no lines; lyrics already present are shown
            // even if another load is running.
            lines.isEmpty() && PlayerStateManager.isLoadingLyrics -> LoadingIndicator()
            // The player's lyricsError is preferred; the fixed not-found text is used only when it
            // is null.
            lines.isEmpty() -> Text(
                PlayerStateManager.lyricsError ?: "Текст для этого трека не найден",
                color = FentevelTextMuted, modifier = Modifier.padding(24.dp), style = MaterialTheme.typography.bodyLarge
            )
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // For plain lyrics current is -1, so no line is bold and every line gets the
                // primary colour.
                itemsIndexed(lines) { index, line ->
                    val color by animateColorAsState(
                        if (!synced || index == current) FentevelTextPrimary else FentevelTextMuted.copy(alpha = 0.5f),
                        tween(if (AppPreferences.lyricAnimation == "none") 0 else AppPreferences.lyricMotionMs.toInt()),
                        label = "lyricLine"
                    )
                    // Plain lyrics use 70% of lyricSize, so a size of 30 gives 21sp; the click is
                    // enabled only for synced lyrics and seeks to the line's timeMs.
                    Text(
                        line.text,
                        color = color,
                        fontSize = (if (synced) AppPreferences.lyricSize else AppPreferences.lyricSize * 0.7f).sp,
                        fontFamily = font,
                        fontWeight = if (index == current) FontWeight.Bold else FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth()
                            .clickable(enabled = synced) { PlayerStateManager.seekToTime(line.timeMs) }
                    )
                }
            }
        }
    }
}
