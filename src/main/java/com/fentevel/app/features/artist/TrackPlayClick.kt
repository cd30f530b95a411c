/*
 * Click handler that queues the artist's popular tracks with false, unlike the true used in
 * ArtistActionRow, then plays the chosen track and reports it to onTrackClick.
 */
package com.fentevel.app.features.artist

import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.ArtistDetail
import com.fentevel.app.core.model.Track

class TrackPlayClick(private val artist: ArtistDetail, private val track: Track, private val onTrackClick: (Track) -> Unit) : () -> Unit {
    override fun invoke() {
        PlayerStateManager.setQueue(artist.popularTracks, false)
        PlayerStateManager.playTrack(track)
        onTrackClick(track)
    }
}
