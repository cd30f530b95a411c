/*
 * Adds the album block to a lazy list: a skeleton row while loading, an error line when the load
 * failed, or a heading followed by a horizontal row of AlbumCard. Each state uses its own fixed
 * item keys, so the list can tell the loading, error and loaded items apart when the state
 * switches. SkeletonRow is the shared grey placeholder.
 */
package com.fentevel.app.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.model.Album

/**
 * An extension on LazyListScope, so it is called inside a LazyColumn's content block rather than
 * composed directly.
 */
internal fun LazyListScope.albumsSection(albums: List<Album>,
 onAlbumClick: (Album) -> Unit,
 isLoading: Boolean,
 loadFailed: Boolean) {
 // Loading wins over loadFailed; when loadFailed is set, only the error text shows and albums is
 // ignored.
 if (isLoading) {
 // Three 140dp grey squares stand in for the cards.
 item(key = "albums_loading") { SkeletonRow(count=3, width=140) }
 } else if (loadFailed) {
 item(key = "albums_error") {
 Text("Не удалось загрузить плейлисты", color = FentevelTextMuted)
 }
 } else{
 // An empty albums list still shows the heading above an empty row.
 item(key = "albums_header") { Heading("Плейлисты") }

 item(key = "albums_row") {
 LazyRow(
 contentPadding = PaddingValues(start = 20.dp),
 horizontalArrangement = Arrangement.spacedBy(14.dp)
 ) {
 // Album ids must be unique, because duplicate keys are rejected.
 items(albums, key = { it.id }) { album ->
 AlbumCard(album, {onAlbumClick(album)})
 }
 }
 }
 }
 }

// Grey placeholders the size of the cards while the row loads
@Composable
internal fun SkeletonRow(count: Int, width: Int) =
    Row(Modifier.padding(start = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        repeat(count) {
            // The clip comes before the background, so the grey fill is drawn with rounded
            // corners.
            Box(Modifier.size(width.dp).clip(RoundedCornerShape(18.dp)).background(FentevelSurface))
        }
    }
