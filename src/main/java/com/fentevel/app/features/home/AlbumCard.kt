/*
 * Renders one album as a tappable 150 dp tile: a square cover loaded asynchronously, cropped and
 * rounded over an elevated-surface fill, then a one-line title and a muted caption. A tap anywhere
 * on the tile returns the same Album through onAlbumClick.
 */
package com.fentevel.app.features.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fentevel.app.core.designsystem.theme.FentevelSurfaceElevated
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.model.Album

@Composable
 internal fun AlbumCard(album: Album, onAlbumClick: (Album) -> Unit) {
 // The clickable modifier covers the whole Column, so cover, title and caption share one touch
 // target, and the fixed width keeps long titles from widening the tile.
 Column(
 modifier = Modifier
 .width(150.dp)
 .clickable { onAlbumClick(album) }
 ) {
 AsyncImage(
 model = album.coverUrl,
 contentDescription = null,
 contentScale = ContentScale.Crop,
 modifier = Modifier
 .size(150.dp)
 .clip(RoundedCornerShape(18.dp))
 .background(FentevelSurfaceElevated)
 )

 Spacer(Modifier.height(8.dp))
 // maxLines = 1 keeps tiles in a row the same height by cutting long titles to one line.
 Text(album.title, fontWeight = FontWeight.SemiBold, maxLines = 1)
 // The caption is the fixed "Плейлист" label and does not depend on the album.
 Text("Плейлист", fontSize = 13.sp, color = FentevelTextMuted)
 }
 }
