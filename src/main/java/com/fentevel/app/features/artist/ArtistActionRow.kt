/*
 * Renders a full-width row of two buttons for an artist page, both driven by the artist's popular
 * tracks. The first button replaces the player queue with those tracks and reports the first one
 * through onTrackClick. The second starts a wave from the first track inside the caller's
 * coroutine scope. Neither button does anything when the popular list is empty.
 */
package com.fentevel.app.features.artist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Waves
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.designsystem.theme.FentevelBackground
import com.fentevel.app.core.designsystem.theme.FentevelSurfaceElevated
import com.fentevel.app.core.designsystem.theme.FentevelTextPrimary
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.ArtistDetail
import com.fentevel.app.core.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ArtistActionRow(
    artist: ArtistDetail,
    onTrackClick: (Track) -> Unit,
    coroutineScope: CoroutineScope
) {
        // Both buttons use weight(1F), so they split equally the width left after the 10.dp gap.
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button({
                // This check protects the index 0 read below, so a click with no popular tracks
                // has no effect.
                if (!artist.popularTracks.isEmpty()) {
                    // The queue is set first, so when onTrackClick runs the queue already holds
                    // the whole popular list.
                    PlayerStateManager.setQueue(artist.popularTracks, true)
                    onTrackClick(artist.popularTracks[0])
                }
            }, Modifier.weight(1F), shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = FentevelTextPrimary, contentColor = FentevelBackground)) {
                Icon(Icons.Rounded.PlayArrow, null, Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text("Играть", fontWeight = FontWeight.Black)
            }

            Button({
                // The work is launched in the caller's scope, so it runs outside the click
                // callback and is cancelled when that scope is cancelled.
                coroutineScope.launch {
                    // firstOrNull gives null for an empty list, so nothing starts. Unlike the play
                    // button, this path sets no queue and never calls onTrackClick.
                    val firstTrack = artist.popularTracks.firstOrNull()
                    if (firstTrack != null) {
                        PlayerStateManager.startTrackWave(firstTrack)
                    }
                }
            }, Modifier.weight(1F), shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = FentevelSurfaceElevated, contentColor = FentevelTextPrimary)) {
                Icon(Icons.Rounded.Waves, null, Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text("Моя волна", fontWeight = FontWeight.Black)
            }
        }
}
