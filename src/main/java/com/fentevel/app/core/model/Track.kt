package com.fentevel.app.core.model

/**
 * durationMs defaults to 180000 ms, i.e. three minutes. The Yandex ids default to empty strings,
 * not null.
 */
data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val coverUrl: String,
    val durationMs: Long = 180000,
    val audioUrl: String = "",
    val source: MusicSource = MusicSource.YANDEX,
    val isFavorite: Boolean = false,
    val bitrate: String = "320 kbps",
    val isLossless: Boolean = false,
    val rank: Int? = null,
    val playsCount: Int = 0,
    val lyrics: List<LyricLine> = emptyList(),
    /** Yandex track id. */
    val yandexId: String = "",
    /** Yandex radio batch id. */
    val batchId: String = "",
    /** Yandex radio session id. */
    val radioSessionId: String = "",
    val tags: List<String> = emptyList(),
    val sources: List<String> = emptyList(),
    val artistId: String? = null,
    /** Folder of a search result; "../Downloads" marks a local copy. */
    val folder: String = "",
)
