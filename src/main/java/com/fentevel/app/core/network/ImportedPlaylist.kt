/*
 * Result of a playlist import: title, tracks, and missing entries as strings.
 */
package com.fentevel.app.core.network

import com.fentevel.app.core.model.Track

data class ImportedPlaylist(
    val title: String,
    val tracks: List<Track>,
    val missing: List<String> = emptyList(),
)
