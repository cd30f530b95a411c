/*
 * Click handler that toggles the captured track's favourite state through LibraryRepository on
 * every call.
 */
package com.fentevel.app.features.artist

import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.model.Track

class ToggleFavoriteClick(private val track: Track) : () -> Unit {
    override fun invoke() {
        LibraryRepository.toggleFavorite(track)
    }
}
