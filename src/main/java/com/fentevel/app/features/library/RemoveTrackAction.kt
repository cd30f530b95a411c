/*
 * Binds a playlist id and a track so a no-argument handler removes that track's id from that
 * playlist.
 */
package com.fentevel.app.features.library

import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.model.Track

internal class RemoveTrackAction(
    private val playlistId: String,
    private val track: Track,
) : () -> Unit {
    override operator fun invoke() {
      LibraryRepository.removeTrackFromPlaylist(playlistId, track.id)
    }
  }
