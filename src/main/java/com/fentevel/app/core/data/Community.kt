package com.fentevel.app.core.data

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.fentevel.app.core.model.Playlist
import com.fentevel.app.core.model.Track
import java.net.URLEncoder

/**
 * Сообщество: публичные плейлисты, профили и мастерская тем поверх account-api.
 */
object Community {
    private val gson = Gson()

    /** Маркер «фон — видео» в адресе фона. */
    const val VIDEO_MARK = "#fentevel-video"

    data class PublicPlaylist(
        val id: String,
        val title: String,
        val coverUrl: String,
        val trackCount: Int,
        val authorLogin: String,
        val authorName: String,
    )

    // ---------------- Главная: публичные плейлисты сообщества ----------------

    suspend fun homePlaylists(): List<PublicPlaylist> {
        val data = AccountRepository.api("/api/v1/public/playlists")
        /**
         * trackCount falls back to 0 when absent, while the string fields fall back to an empty
         * string through str.
         */
        return data.getAsJsonArray("playlists").map { it.asJsonObject }.map { p ->
            val author = p.getAsJsonObject("author")
            PublicPlaylist(
                id = p.str("id"),
                title = p.str("title"),
                coverUrl = p.str("coverUrl"),
                trackCount = p.get("trackCount")?.asInt ?: 0,
                authorLogin = author.str("login"),
                authorName = author.str("name"),
            )
        }
    }

    suspend fun playlistTracks(id: String): List<Track> {
        val data = AccountRepository.api("/api/v1/public/playlists/$id")
        // A track that fails to deserialize is dropped, so one malformed entry does not fail the
        // whole list.
        return data.getAsJsonArray("tracks").mapNotNull { runCatching { gson.fromJson(it, Track::class.java) }.getOrNull() }
    }

    // ---------------- Профиль ----------------

    suspend fun profile(login: String): JsonObject {
        // The login is normalized before use, so " @Alice " becomes "alice", which is compared
        // with the lowercased own login below.
        val target = login.trim().removePrefix("@").lowercase()
        val ownAccountId = AccountRepository.userId
        val ownLogin = AccountRepository.login.lowercase()
        // The guard is taken before the first request so that later checks can tell whether the
        // session changed while the calls were suspended.
        val sessionGuard = AccountRepository.sessionGuard()
        return try {
            AccountRepository.api("/api/v1/profiles/${URLEncoder.encode(target, "UTF-8")}")
        } catch (exc: Exception) {
            // Свой скрытый профиль по логину не отдаётся — собираем его из /api/v1/me,
            // пока сессия принадлежит тому же аккаунту.
            if (!exc.message.orEmpty().contains("404|не найден|скрыт".toRegex(RegexOption.IGNORE_CASE)) ||
                target != ownLogin || !sessionGuard()
            ) throw exc
            // This point is reached only for an error mentioning 404, "не найден" or "скрыт", for
            // the user's own login and with the guard still passing; in every other case the
            // original exception is rethrown.
            val own = AccountRepository.api("/api/v1/me")
            // The check repeats after the second request, and the returned id and login must also
            // match the values captured before the first call.
            val sameAccount = sessionGuard() &&
                own.get("id")?.asString == ownAccountId &&
                own.get("login")?.asString?.lowercase() == ownLogin
            if (!sameAccount) throw IllegalStateException("Аккаунт изменился. Откройте профиль снова.")
            (own.getAsJsonObject("profile")?.deepCopy() ?: JsonObject()).apply {
                // The copied profile gets the normalized login, a "Max+" title only when the
                // studio entitlement is true, and empty playlists and workshop arrays.
                addProperty("login", target)
                val badges = JsonArray()
                if (own.getAsJsonObject("entitlements")?.get("studio")?.asBoolean == true) badges.add("Max+")
                add("titles", badges)
                add("playlists", JsonArray())
                add("workshop", JsonArray())
            }
        }
    }

    // ---------------- Мастерская ----------------

    suspend fun themes(): List<JsonObject> {
        val data = AccountRepository.api("/api/v1/workshop")
        return data.getAsJsonArray("items").map { it.asJsonObject }
    }

    suspend fun theme(id: String): JsonObject = AccountRepository.api("/api/v1/workshop/$id")

    // ---------------- Публикация ----------------

    suspend fun publishPlaylist(playlist: Playlist, tracks: List<Track>) {
        // Треки уходят без списка, который не нужен в публикации.
        val wire = JsonArray().apply { tracks.take(500).forEach { add(gson.toJsonTree(it.copy(lyrics = emptyList()))) } }
        // At most 500 tracks are sent, each with lyrics cleared, and the title is cut to 100
        // characters.
        val body = JsonObject().apply {
            addProperty("title", playlist.title.take(100))
            // The playlist cover is used if it is https, otherwise the first track's cover if it
            // is https, otherwise an empty string.
            addProperty("coverUrl", https(playlist.coverUrl).ifEmpty { https(tracks.firstOrNull()?.coverUrl ?: "") })
            add("tracks", wire)
        }
        AccountRepository.api("/api/v1/public/playlists", "POST", body)
    }

    suspend fun publishTheme(title: String) {
        val body = JsonObject().apply {
            addProperty("title", title.take(60))
            add("theme", exportTheme())
        }
        AccountRepository.api("/api/v1/workshop", "POST", body)
    }

    suspend fun remove(kind: String, id: String) {
        // Any kind other than "playlist" is treated as a workshop item.
        val base = if (kind == "playlist") "/api/v1/public/playlists/" else "/api/v1/workshop/"
        AccountRepository.api(base + id, "DELETE")
    }

    suspend fun setHidden(hidden: Boolean) {
        AccountRepository.api("/api/v1/me", "PUT", JsonObject().apply { addProperty("hidden", hidden) })
    }

    suspend fun setSong(track: Track) {
        val song = JsonObject().apply {
            addProperty("title", track.title.take(200))
            addProperty("artist", track.artist.take(200))
            // The id is sent only if it is at most 20 digits, so "12345" is kept and "ab1" becomes
            // an empty string.
            addProperty("yandexId", track.yandexId.takeIf { it.length <= 20 && it.all(Char::isDigit) }.orEmpty())
            addProperty("coverUrl", https(track.coverUrl))
            addProperty("source", track.source.name)
        }
        AccountRepository.api("/api/v1/me", "PUT", JsonObject().apply { add("song", song) })
    }

    // ---------------- Темы ----------------

    /** Собрать тему из текущих настроек — формат account-api / тем мастерской. */
    fun exportTheme(): JsonObject {
        val background = https(AppPreferences.backgroundUri)
        val video = background.endsWith(VIDEO_MARK) || isVideoUrl(background)
        return JsonObject().apply {
            // Alpha is masked off, so 0xFF3366CC is written as "#3366CC".
            addProperty("accent", "#%06X".format(AppPreferences.accentHex and 0xFFFFFFL))
            addProperty("background", background.removeSuffix(VIDEO_MARK))
            addProperty("backgroundKind", if (background.isEmpty()) "none" else if (video) "video" else "image")
            addProperty("blur", 22)
            addProperty("dim", AppPreferences.surfaceOpacity.toDouble())
            addProperty("glass", AppPreferences.glass)
        }
    }

    /** Применить тему мастерской. Возвращает снимок прежних настроек для отката. */
    fun applyTheme(theme: JsonObject): Snapshot {
        // The snapshot is taken before any preference changes, so restore returns exactly the
        // prior values.
        val before = Snapshot(
            AppPreferences.accentHex,
            AppPreferences.backgroundUri,
            AppPreferences.surfaceOpacity,
            AppPreferences.glass,
        )
        // "#3366CC" parses to 0x3366CC and is made opaque with 0xFF000000; text that is not hex
        // leaves the accent unchanged.
        val accent = theme.str("accent").removePrefix("#").toLongOrNull(16)
        if (accent != null) AppPreferences.accent(0xFF000000 or accent)
        val background = https(theme.str("background"))
        AppPreferences.background(
            if (background.isNotEmpty() && theme.str("backgroundKind") == "video" && !isVideoUrl(background)) {
                "$background$VIDEO_MARK"
            } else background,
        )
        // dim and glass change only when the theme contains them.
        theme.get("dim")?.let { AppPreferences.opacity(it.asFloat) }
        theme.get("glass")?.let { AppPreferences.glass(it.asBoolean) }
        return before
    }

    /** Вернуть настройки из снимка. */
    fun restore(s: Snapshot) {
        AppPreferences.accent(s.accent)
        AppPreferences.background(s.background)
        AppPreferences.opacity(s.opacity)
        AppPreferences.glass(s.glass)
    }

    data class Snapshot(val accent: Long, val background: String, val opacity: Float, val glass: Boolean)

    private fun https(url: String): String = url.takeIf { it.startsWith("https://") }.orEmpty()

    fun isVideoUrl(url: String): Boolean {
        val ext = url.substringBefore('#').substringBefore('?').substringAfterLast('.', "").lowercase()
        return ext in setOf("mp4", "webm", "mkv", "mov", "m4v", "m3u8")
    }
}

/**
 * Returns an empty string for a missing key, JSON null, an object or an array.
 */
internal fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

/**
 * The JvmName keeps this plain-function form from clashing with the extension, which has the same
 * JVM signature.
 */
@JvmName("strOf")
internal fun str(obj: JsonObject, key: String): String = obj.str(key)
