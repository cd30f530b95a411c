package com.fentevel.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.model.Album
import com.fentevel.app.core.model.Track

@Composable
internal fun ChartSection(
    onTrackClick: (Track) -> Unit,
    onArtistClick: (String) -> Unit,
    onAlbumClick: (Album) -> Unit,
    chart: List<Track>,
) {
        // The caller reads its chart state, so assigning a new list to it recomposes the chart
        // sections.
        ChartSections(chart, onTrackClick, onArtistClick, onAlbumClick)
}

// The chart's tracks in chart order, then its artists, each once. Chart tracks carry no album,
// so nothing here calls onAlbumClick.
@Composable
internal fun ChartSections(
    chart: List<Track>,
    onTrackClick: (Track) -> Unit,
    onArtistClick: (String) -> Unit,
    onAlbumClick: (Album) -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
    Column {
        Heading("Чарт")
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(chart, key = { it.id }) { track -> TrackCard(track, onTrackClick) }
        }
    }
    Column {
        Heading("Исполнители чарта")
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(chart.distinctBy { it.artist }, key = { it.artist }) { track ->
                CoverCard(track.artist, "Исполнитель", track.coverUrl) { onArtistClick(track.artist) }
            }
        }
    }
}
