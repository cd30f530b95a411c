/*
 * Holds one track's display details and its total listening time in milliseconds.
 */
package com.fentevel.app.core.data

data class ListeningTotal(
    val trackId: String,
    val title: String,
    val artist: String,
    val cover: String,
    val milliseconds: Long
)
