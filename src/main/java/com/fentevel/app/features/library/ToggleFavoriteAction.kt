/*
 * Binds a track so a no-argument handler toggles its favourite state in the library repository.
 */
package com.fentevel.app.features.library

import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.model.Track

internal class ToggleFavoriteAction(
    private val track: Track,
) : () -> Unit {
    override operator fun invoke() {
      LibraryRepository.toggleFavorite(track)
    }
  }
