/*
 * Shows an artist's page. It fetches the artist's details by name, then shows a spinner, a
 * not-found message or a scrolling page. The page has a header, an action row, numbered popular
 * tracks and a sideways row of album tiles. Two remembered state values drive which view appears:
 * the loading flag and the fetched detail. The fetch runs again whenever the name changes. The
 * track and album callbacks come from the caller and are passed down unchanged to the rows that
 * use them.
 */
package com.fentevel.app.features.artist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentevel.app.core.designsystem.components.PillButton
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.model.ArtistDetail
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.FentevelApiClient
import coil.compose.AsyncImage
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.designsystem.theme.CardShape
import com.fentevel.app.core.designsystem.theme.FentevelSurface

// ═══════════════════════════════════════════════════════════════
// АРТИСТ — страница артиста
// ═══════════════════════════════════════════════════════════════

@Composable
fun ArtistScreen(
    artistName: String,
    onBack: () -> Unit,
    onTrackClick: (Track) -> Unit = {},
    onAlbumClick: (String) -> Unit = {}
) {
    // Null has two meanings: nothing is loaded yet, or the fetch came back with no artist. The
    // isLoading flag tells these two cases apart.
    var artistDetail by remember { mutableStateOf<ArtistDetail?>(null) }
    // Starts as true, so the first frame shows the spinner and not the not-found message.
    var isLoading by remember { mutableStateOf(true) }
    // Passed to ArtistActionRow. Coroutines started in it are cancelled when this screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Keyed on artistName. If the name changes, the running fetch is cancelled and a new one
    // starts. When the screen leaves composition, the fetch is cancelled too.
    LaunchedEffect(artistName) {
        // Set again on every restart, so the old artist's page is hidden while the new one loads.
        isLoading = true
        // A null result leaves the screen on the not-found branch once loading ends.
        artistDetail = FentevelApiClient.getArtistDetail(artistName)
        isLoading = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FentevelBackground)
    ) {
        // The order of the branches matters. Loading is checked first, so a null detail during a
        // fetch shows the spinner and not the error.
        when {
            isLoading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(48.dp), color = FentevelTextPrimary)
                }
            }

            // This branch is reached only after a fetch has finished and returned null.
            artistDetail == null -> {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Исполнитель не найден", color = FentevelTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // The requested name is echoed back, even though no artist data exists.
                    Text("Не удалось загрузить данные об артисте \"$artistName\"", color = FentevelTextMuted, fontSize = 13.sp)
                    Spacer(Modifier.height(20.dp))
                    PillButton(text = "Назад", onClick = onBack)
                }
            }

            else -> {
                // artistDetail is a delegated var, so Kotlin can't smart-cast it. The earlier null
                // branch means the !! here can't fail.
                val artist = artistDetail!!

                // The 160 dp bottom padding lets the last rows scroll clear of anything drawn over
                // the bottom of the screen.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 160.dp)
                ) {
                    // ── Шапка ──
                    item { ArtistHeader(artist, onBack) }

                    // ── Кнопки действий ──
                    item { ArtistActionRow(artist, onTrackClick, scope) }

                    // ── Популярные треки ──
                    if (artist.popularTracks.isNotEmpty()) {
                        // The title and the track rows are added only together, so an empty list
                        // shows neither.
                        item { PopularTracksTitle() }
                        // The index is zero-based. The track row adds one to show the rank, so the
                        // first track shows as 1.
                        itemsIndexed(artist.popularTracks) { index, track ->
                            PopularTrackItem(index, track, artist,
                                onTrackClick = onTrackClick
                            )
                        }
                    }

                    // ── Альбомы ──
                    if (artist.albums.isNotEmpty()) {
                        // A single item holds a whole LazyRow. This works because the row scrolls
                        // across while the column scrolls down.
                        item { AlbumsSection(artist, onAlbumClick) }
                    }
                }
            }
        }
    }
}

/**
 * Examples: 2_450_000 gives "2.5M", 15_300 gives "15.3K" and 999 gives "999". Zero and negative
 * counts fall through to plain toString.
 */
private fun formatListenersCount(count: Int): String {
    return when {
        // String.format uses the default locale here, so the decimal separator may be a comma and
        // not a dot.
        count >= 1_000_000 -> "%.1fM".format(count / 1_000_000.0)
        count >= 1000 -> "%.1fK".format(count / 1000.0)
        else -> count.toString()
    }
}

/** Back button, round avatar, name, genres and monthly listeners. */
@Composable
fun ArtistHeader(artist: ArtistDetail, onBack: () -> Unit) {
    // Content is centred, but the back button overrides this with Alignment.Start so it sits at
    // the left edge.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(onBack, Modifier.align(Alignment.Start)) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад", tint = FentevelTextPrimary) }
        // The avatar is cropped into a 160 dp circle. The surface background shows until the image
        // loads, or stays if it never loads.
        AsyncImage(artist.avatarUrl, null, Modifier.size(160.dp).clip(CircleShape).background(FentevelSurface), contentScale = ContentScale.Crop)
        Spacer(Modifier.height(14.dp))
        Text(artist.name, color = FentevelTextPrimary, fontSize = 28.sp, fontWeight = FontWeight.Black)
        // The genre line is left out when there are no genres, so the listener count moves up.
        if (artist.genres.isNotEmpty()) Text(artist.genres.joinToString(" · "), color = FentevelTextMuted, fontSize = 13.sp)
        Text("${formatListenersCount(artist.monthlyListeners)} слушателей в месяц", color = FentevelTextMuted, fontSize = 13.sp)
    }
}

/**
 * Uses the same padding and text style as the albums title, so both section headings line up.
 */
@Composable
fun PopularTracksTitle() {
    Text("Популярные треки", Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = FentevelTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
}

/** A popular track: tap plays it with the popular tracks as the queue; the heart toggles the favourite. */
@Composable
fun PopularTrackItem(index: Int, track: Track, artist: ArtistDetail, onTrackClick: (Track) -> Unit) {
    // The click handler wraps the whole row, and padding comes after clickable, so the padded area
    // also responds to taps.
    Row(Modifier.fillMaxWidth().clickable(onClick = TrackPlayClick(artist, track, onTrackClick)).padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 28 dp width keeps titles aligned whether the rank has one or two digits.
        Text("${index + 1}", Modifier.width(28.dp), color = FentevelTextMuted)
        AsyncImage(track.coverUrl, null, Modifier.size(48.dp).clip(CardShape).background(FentevelSurface), contentScale = ContentScale.Crop)
        // weight(1f) gives the title all the space left over, and one line with an ellipsis keeps
        // every row the same height.
        Text(track.title, Modifier.weight(1f).padding(horizontal = 12.dp), color = FentevelTextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The favourite state is read from LibraryRepository during composition. FavoriteIcon
        // returns composable content, and it is invoked at once inside the button.
        IconButton(ToggleFavoriteClick(track)) { FavoriteIcon(LibraryRepository.isFavorite(track.id))() }
    }
}

/** The artist's albums in a row; a tile opens the album. */
@Composable
fun AlbumsSection(artist: ArtistDetail, onAlbumClick: (String) -> Unit) {
    Column {
        Text("Альбомы", Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = FentevelTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Padding and 12 dp spacing are set on the LazyRow itself, so the first tile lines up with
        // the 20 dp page margin.
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // No key is given, so album tiles are identified by their position in the list.
            items(artist.albums) { album ->
                Column(Modifier.width(140.dp).clickable(onClick = AlbumClick(onAlbumClick, album))) {
                    // Square 140 dp covers match the width of the column, so each tile is as wide
                    // as its cover.
                    AsyncImage(album.coverUrl, null, Modifier.size(140.dp).clip(CardShape).background(FentevelSurface), contentScale = ContentScale.Crop)
                    Text(album.title, Modifier.padding(top = 6.dp), color = FentevelTextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Text takes a String, so year is a String here.
                    Text(album.year, color = FentevelTextMuted, fontSize = 12.sp)
                }
            }
        }
    }
}
