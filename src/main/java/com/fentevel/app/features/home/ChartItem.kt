package com.fentevel.app.features.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fentevel.app.core.model.Album
import com.fentevel.app.core.model.Track

class ChartItem(
    private val onTrackClick: (Track) -> Unit,
    private val onArtistClick: (String) -> Unit,
    private val onAlbumClick: (Album) -> Unit,
    private val chart: MutableState<List<Track>>,
) {
    @Composable fun LazyItemScope.invoke() {
        // Reading chart.value here subscribes this item, so assigning a new list to chart
        // recomposes the chart sections.
        ChartSections(chart.value, onTrackClick, onArtistClick, onAlbumClick)
    }
}
