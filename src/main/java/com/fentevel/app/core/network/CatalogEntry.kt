package com.fentevel.app.core.network

data class CatalogEntry(
    val id: String,
    val title: String,
    val subtitle: String,
    val cover: String,
    val kind: String,
    val owner: String = "",
    /** Link or text that the playlist transfer sheet imports. */
    val raw: String? = null,
)
