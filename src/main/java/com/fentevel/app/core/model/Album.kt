/*
 * Plain album record; only id, title, artist and cover are required, the rest have defaults.
 */
package com.fentevel.app.core.model

data class Album(
    val id: String,
    val title: String,
    val artist: String,
    val coverUrl: String,
    val year: String = "2026",
    val trackCount: Int = 12,
    val source: MusicSource = MusicSource.YANDEX,
)
