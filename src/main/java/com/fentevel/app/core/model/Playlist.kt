/*
 * Immutable playlist value whose track count defaults to 25 and description to empty.
 */
package com.fentevel.app.core.model

data class Playlist(
    val id: String,
    val title: String,
    val coverUrl: String,
    val trackCount: Int = 25,
    val description: String = ""
)
