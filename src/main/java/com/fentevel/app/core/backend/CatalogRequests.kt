package com.fentevel.app.core.backend

import com.fentevel.app.core.data.str
import com.fentevel.app.core.model.Album
import com.fentevel.app.core.model.ArtistDetail
import com.fentevel.app.core.network.BackendCatalog
import com.fentevel.app.core.network.FentevelApiClient

/** Success state is set here; FentevelApiClient.checkHealth sets the failure state. */
suspend fun checkHealthRequest(): Boolean {
    val answer = BackendCatalog.request("/api/health").asJsonObject
    FentevelApiClient.isBackendOnline = true
    FentevelApiClient.serverMessage = answer.str("message").ifEmpty { "Бэкенд доступен" }
    return true
}

/** An unknown artist, or any failed request, gives null, which the artist screen shows as "not found". */
suspend fun getArtistDetailRequest(artistName: String): ArtistDetail? = runCatching {
    val data = BackendCatalog.request("/api/artist", mapOf("name" to artistName)).asJsonObject
    ArtistDetail(
        id = data.str("id"),
        name = data.str("name"),
        avatarUrl = data.str("avatarUrl"),
        monthlyListeners = data.get("monthlyListeners")?.asInt ?: 0,
        genres = data.getAsJsonArray("genres")?.map { it.asString }.orEmpty(),
        popularTracks = data.get("popularTracks")?.let(BackendCatalog::tracks).orEmpty(),
        albums = data.getAsJsonArray("albums")?.map { it.asJsonObject }.orEmpty().map { album ->
            Album(album.str("id"), album.str("title"), album.str("artist"), album.str("cover"), album.str("year"), album.get("trackCount")?.asInt ?: 0)
        },
    )
}.getOrNull()
