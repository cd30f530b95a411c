/*
 * Renders one track as a 130 dp tappable tile: a cropped, rounded cover over a surface fill,
 * followed by a single muted title line. A tap anywhere on the tile returns the same Track through
 * onTrackClick.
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
import com.fentevel.app.core.designsystem.theme.FentevelSurface
import com.fentevel.app.core.designsystem.theme.FentevelTextMuted
import com.fentevel.app.core.model.Track

@Composable
 internal fun TrackCard(track: Track, onTrackClick: (Track) -> Unit) {
 // Making the whole Column clickable gives one touch target, and the fixed width stops long titles
 // from stretching the tile inside MixSection's row.
 Column(
 modifier = Modifier
 .width(130.dp)
 .clickable { onTrackClick(track) }
 ) {
        // The clip comes before the background, so the FentevelSurface fill shows rounded while the
        // cover loads or when it fails.
        AsyncImage(
            model = track.coverUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(130.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(FentevelSurface)
        )

 // The 6 dp gap is slightly tighter than AlbumCard's 8 dp, which matches this smaller tile.
 Spacer(Modifier.height(6.dp))
 // Only the title is shown, without a caption. It is cut to one line at 13 sp in the muted colour.
 Text(track.title, maxLines = 1, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color=FentevelTextMuted)
 }
 }
