/*
 * Click handler that passes the wrapped album's id to the supplied callback.
 */
package com.fentevel.app.features.artist

import com.fentevel.app.core.model.Album

class AlbumClick(private val onAlbumClick: (String) -> Unit, private val album: Album) : () -> Unit {
    override fun invoke() {
        onAlbumClick(album.id)
    }
}
