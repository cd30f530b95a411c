/*
 * Builds the home feed: HomeScreen keeps the chart, mix, releases, loading flag and error message
 * in remembered state, and loadHome fills them through setter lambdas, once on first composition
 * and again on each retry from the error view. loadHome fetches the chart, then releases, and then
 * builds a discovery mix by searching tracks for seed artists in parallel and dropping tracks the
 * user already has in favorites or history. Tapping a track in the mix or chart row hands that row
 * to PlayerStateManager as the queue before notifying the caller. A bottom sheet switches the wave
 * mode, and ProfileSheet opens while a login is selected.
 */
package com.fentevel.app.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.SentimentDissatisfied
import androidx.compose.material.icons.rounded.SentimentSatisfied
import androidx.compose.material.icons.rounded.Spa
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.designsystem.components.AppModalBottomSheet
import com.fentevel.app.core.designsystem.components.EmptyState
import com.fentevel.app.core.designsystem.components.ErrorState
import com.fentevel.app.core.designsystem.components.LoadingIndicator
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Album
import com.fentevel.app.core.model.DEFAULT_WAVE_MODES
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.BackendCatalog
import com.fentevel.app.core.network.PublicDiagnostics
import com.fentevel.app.core.network.FentevelApiClient
import com.fentevel.app.features.community.ProfileSheet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Every callback defaults to a no-op, so the screen can be shown without wiring any navigation.
 */
@Composable
fun HomeScreen(
    onTrackClick: (Track) -> Unit = {},
    onArtistClick: (String) -> Unit = {},
    onAlbumClick: (Album) -> Unit = {},
    onNotifications: () -> Unit = {}
) {
    var waveModeSheetVisible by remember { mutableStateOf(false) }
    var chart by remember { mutableStateOf<List<Track>>(emptyList()) }
    var mix by remember { mutableStateOf<List<Track>>(emptyList()) }
    var releases by remember { mutableStateOf<List<Album>>(emptyList()) }
    // Starts as true so the first frame already shows the loading indicator and the releases
    // skeleton, before the effect below has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Used only by the retry button, because ErrorState's callback is not a suspend context. The
    // scope belongs to this composition, so a running retry is cancelled when the screen leaves.
    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, so it loads once when the screen enters composition and does not run again on
    // recomposition.
    LaunchedEffect(Unit) {
        loadHome({ loading = it }, { error = it }, { chart = it }, { releases = it }, { mix = it })
    }
    // A non-null login shows the profile sheet. Dismissing it resets the value to null, which
    // removes the sheet.
    var profileLogin by remember { mutableStateOf<String?>(null) }
    profileLogin?.let { login -> ProfileSheet(login) { profileLogin = null } }
    // Wave mode selector
    if (waveModeSheetVisible) {
        AppModalBottomSheet({ waveModeSheetVisible = false }, FentevelBackground) {
            Column(
                Modifier
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
            ) {
                Text(
                    "Настроение волны",
                    color = FentevelTextPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                // Builds one row per mode. The icon comes from the mode id, not the label.
                DEFAULT_WAVE_MODES.forEach { mode ->
                    ListItem(
                        headlineContent = { Text(mode.label, fontWeight = FontWeight.SemiBold) },
                        supportingContent = {
                            Text(
                                mode.description,
                                color = FentevelTextMuted
                            )
                        },
                        trailingContent = {
                            Icon(
                                waveModeIcon(mode.id),
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary
                            )
                        },
                        colors = ListItemDefaults.colors(containerColor = FentevelBackground),
                        modifier = Modifier
                            .clip(RoundedCornerShape(18.dp))
                            .clickable {
                                // The sheet is closed right after the switch, so one tap both
                                // picks the mode and dismisses the sheet.
                                PlayerStateManager.switchWaveMode(mode)
                                waveModeSheetVisible = false
                            }
                    )
                }
            }
        }
    }
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(FentevelBackground),
        contentPadding = PaddingValues(bottom = 184.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        // The header is always the first item and gets whatever lists have loaded so far,
        // including empty ones.
        item {
            HomeAccountHeader(
                mix = mix,
                chart = chart,
                releases = releases,
                onNotifications = onNotifications,
                onWaveMode = { waveModeSheetVisible = true }
            )
        }
        if (loading) item { LoadingIndicator() }
        error?.let { message ->
            item {
                // Loading and error are set right away so the spinner replaces the error on this
                // frame. Lists from earlier loads stay on screen, and any list that loadHome does
                // not reach keeps its old value.
                ErrorState(message, {
                    loading = true
                    error = null
                    coroutineScope.launch {
                        loadHome({ loading = it }, { error = it }, { chart = it }, { releases = it }, { mix = it })
                    }
                })
            }
        }
        // The mix row is hidden when no seed artists exist or every found track was already known.
        if (mix.isNotEmpty()) item {
            MixSection({ play(mix, it, onTrackClick) }, mix)
        }
        // While loading, the releases row shows its skeleton.
        if (loading || releases.isNotEmpty()) albumsSection(releases, onAlbumClick, loading, false)
        // The community section does not depend on the load and is always shown.
        item { CommunitySection(onProfile = { profileLogin = it }) }
        if (chart.isNotEmpty()) item {
            ChartSection({ play(chart, it, onTrackClick) }, onArtistClick, onAlbumClick, chart)
        }
        // This checks only the chart. With an empty chart and a non-empty mix, the empty state
        // appears below the mix.
        if (!loading && chart.isEmpty() && error == null) item { EmptyState() }
    }
}

// Plays the track inside its row's queue, then lets the root show the player.
private fun play(tracks: List<Track>, track: Track, onTrackClick: (Track) -> Unit) {
    PlayerStateManager.setQueue(tracks, false)
    PlayerStateManager.playTrack(track)
    // Runs last, after the player already has the queue and the track.
    onTrackClick(track)
}

/**
 * An unknown id falls back to the GraphicEq icon, so a mode added later still gets an icon.
 */
private fun waveModeIcon(id: String) = when (id) {
    "favorite" -> Icons.Rounded.Favorite
    "diverse" -> Icons.Rounded.Explore
    "energetic" -> Icons.Rounded.Bolt
    "calm" -> Icons.Rounded.Spa
    "happy" -> Icons.Rounded.SentimentSatisfied
    "sad" -> Icons.Rounded.SentimentDissatisfied
    else -> Icons.Rounded.GraphicEq
}

/**
 * Results go out through setters rather than a return value, so each list appears as soon as it is
 * ready. A chart failure skips the releases and mix steps and sets only the error.
 */
private suspend fun loadHome(
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setChart: (List<Track>) -> Unit,
    setReleases: (List<Album>) -> Unit,
    setMix: (List<Track>) -> Unit
) {
    setLoading(true)
    setError(null)
    try {
        setChart(BackendCatalog.chart())
        // Releases are optional: a failure here leaves the list empty.
        setReleases(
            try {
                FentevelApiClient.getReleases()
            } catch (ce: CancellationException) {
                // Cancellation is rethrown, so leaving the screen stops the load instead of
                // turning it into an empty releases list.
                throw ce
            } catch (e: Exception) {
                emptyList()
            }
        )
        val preferred = AppPreferences.preferredArtists
        // Counts tracks per artist across favorites and history and keeps the four most frequent.
        // For example, A×3 and B×1 in history plus A×1 and C×2 in favorites give A(4), C(2), B(1).
        // A track in both lists counts twice. The sort is stable, so on a tie the artist seen
        // first stays ahead.
        val favoriteArtists = (LibraryRepository.favorites + LibraryRepository.history)
            .groupBy { it.artist }
            .entries
            .sortedByDescending { it.value.size }
            .take(4)
            .map { it.key }
        // Preferred artists come first. For example, preferred [X,Y,Z,A] plus frequent [A,C,B,D]
        // gives [X,Y,Z,A,C,B], and D is cut off. With no preferences and an empty library there
        // are no seeds and the mix stays empty.
        val seedArtists = (preferred + favoriteArtists).distinct().take(6)
        val known = (LibraryRepository.history + LibraryRepository.favorites).map { it.id }.toSet()
        // Waits for all searches, up to six at ten results each. A failed search adds nothing
        // instead of failing the load.
        val candidates = coroutineScope {
            seedArtists.map { seed ->
                async {
                    runCatching { FentevelApiClient.searchTracks(seed, limit = 10) }
                        .getOrDefault(emptyList())
                }
            }.awaitAll().flatten()
        }
        // Drops tracks the user already has, removes duplicates that two seeds returned, shuffles,
        // and keeps at most 25 of the up to 60 candidates.
        val discovered = candidates
            .filterNot { it.id in known }
            .distinctBy { it.id }
            .shuffled()
            .take(25)
        setMix(discovered)
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        // The exception message is passed through PublicDiagnostics.clean before it is shown. A
        // fixed fallback text is used when that yields null.
        val detail = PublicDiagnostics.clean(e.localizedMessage) ?: "ошибка соединения"
        setError("Не удалось загрузить главную: $detail")
    } finally {
        // Runs on success, failure and cancellation, so the spinner never stays on after a load
        // ends.
        setLoading(false)
    }
}

/**
 * Left and bottom padding only, so the title lines up with the section content under it.
 */
@Composable
internal fun Heading(text: String) =
    Text(
        text,
        Modifier.padding(start = 20.dp, bottom = 13.dp),
        color = FentevelTextPrimary,
        fontSize = 25.sp,
        fontWeight = FontWeight.Bold
    )

/**
 * Fixed width plus single-line, ellipsized texts keep every card in a row the same size however
 * long the title is. The card's corners are rounder than the image's.
 */
@Composable
internal fun CoverCard(title: String, subtitle: String, cover: String, onClick: () -> Unit) =
    Column(
        Modifier
            .width(118.dp)
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
    ) {
        AsyncImage(
            cover,
            null,
            Modifier
                .size(118.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(FentevelSurface),
            contentScale = ContentScale.Crop
        )
        Text(
            title,
            fontWeight = FontWeight.SemiBold,
            color = FentevelTextPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 10.dp)
        )
        Text(
            subtitle,
            color = FentevelTextMuted,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 3.dp)
        )
    }
