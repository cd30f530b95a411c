/*
 * Binds a track to a no-argument click handler that passes the track's artist name to a callback.
 */
package com.fentevel.app.features.library

import com.fentevel.app.core.model.Track

internal class ArtistClickAction(
    private val onArtistClick: (artistName: String) -> Unit,
    private val track: Track,
) : () -> Unit {
    override operator fun invoke() {
      onArtistClick(track.artist)
    }
  }
