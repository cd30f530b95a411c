/*
 * Starts playback of one track inside its surrounding list, then notifies the caller.
 */
package com.fentevel.app.features.library

import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Track

internal class PlayTrackAction(
    private val tracks: List<Track>,
    private val track: Track,
    private val onTrackClick: (Track) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
      // The whole list becomes the queue before the track plays, and onTrackClick runs last.
      PlayerStateManager.setQueue(tracks, false)
      PlayerStateManager.playTrack(track)
      onTrackClick(track)
    }
  }
