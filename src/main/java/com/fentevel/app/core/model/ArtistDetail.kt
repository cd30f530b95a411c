package com.fentevel.app.core.model

/** Full artist card with genres, popular tracks and albums. */
data class ArtistDetail(
    val id: String,
    val name: String,
    val avatarUrl: String,
    val monthlyListeners: Int = 0,
    val genres: List<String> = emptyList(),
    val popularTracks: List<Track> = emptyList(),
    val albums: List<Album> = emptyList(),
)
