package com.fentevel.app.features.home

import com.fentevel.app.core.model.MusicSource
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.BackendCatalog
import java.util.concurrent.CancellationException

// Кандидаты для артиста из поиск-бэка (источник — Яндекс): только треки,
// у которых имя артиста содержит запрос без учёта регистра.
// Отмена пробрасывается, на любой другой ошибке — пусто.
internal suspend fun searchArtistCandidates(artist: String): List<Track> = try {
    BackendCatalog.search(artist, MusicSource.YANDEX)
        .filter { it.artist.contains(artist, true) }
} catch (e: CancellationException) {
    // Must stay before the Exception catch, or cancellation would be swallowed into an empty list.
    throw e
} catch (e: Exception) {
    emptyList()
}
