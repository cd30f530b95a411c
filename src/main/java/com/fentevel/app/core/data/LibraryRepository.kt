/*
 * Keeps the user's library (play history, favorites, playlists and each playlist's tracks) in
 * Compose snapshot collections the UI can observe, and mirrors them as JSON strings in
 * SharedPreferences. init or switchAccount must choose the preferences file before anything is
 * loaded or saved; while prefs is null, saveToDisk returns at once and edits stay in memory only.
 * Each mutating method changes the collections first and then calls saveToDisk, which writes all
 * four sections in one edit and notifies AccountRepository. snapshot and restoreSnapshot carry the
 * same four sections through a versioned JsonObject, and toggleFavorite also updates
 * PlayerStateManager and sends feedback through FentevelApiClient.
 */
package com.fentevel.app.core.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Playlist
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.FentevelApiClient
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object LibraryRepository {
    private val gson = Gson()
    /**
     * Null until init or switchAccount runs; it decides which account's file every load and save
     * uses.
     */
    private var prefs: SharedPreferences? = null

    // Observable library state
    val history = mutableStateListOf<Track>()
    val favorites = mutableStateListOf<Track>()
    val playlists = mutableStateListOf<Playlist>()
    /**
     * Keys are playlist ids. The "favorites" pseudo-playlist has no entry here;
     * getTracksForPlaylist serves it from favorites.
     */
    val playlistTracksMap = mutableStateMapOf<String, List<Track>>()

    /**
     * The guest library uses this name as is; account libraries append an underscore and the
     * account id.
     */
    private const val PREFS_NAME = "fentevel_library_prefs"
    private const val KEY_FAVORITES = "key_favorites_v2"
    private const val KEY_PLAYLISTS = "key_playlists_v2"
    private const val KEY_PLAYLIST_TRACKS = "key_playlist_tracks_v2"

    fun init(context: Context) {
        // Only the first call opens a file, so a later init keeps whatever file switchAccount
        // chose.
        if (prefs != null) return
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadFromDisk()
    }

    /**
     * Re-scopes the library to one account (empty id = guest). Each account keeps
     * its own favorites/playlists/history in separate preferences on this device.
     */
    fun switchAccount(context: Context, id: String) {
        // For example, id "42" gives "fentevel_library_prefs_42", while "" selects the guest file.
        val name = if (id.isEmpty()) PREFS_NAME else "${PREFS_NAME}_$id"
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        // The previous account needs no save here, because every mutator has already written its
        // change.
        loadFromDisk()
    }

    // Whole-library JSON snapshot (schema version 1).

    fun snapshot(): JsonObject {
        // Besides dropping local paths, clean strips tags from every exported track.
        fun clean(list: List<Track>) = list
            // Device-local paths (file:/content:) are left out of the snapshot.
            .filter { !it.audioUrl.startsWith("file:") && !it.audioUrl.startsWith("content:") }
            .map { it.copy(tags = emptyList()) }
        return JsonObject().apply {
            addProperty("schemaVersion", 1)
            add("favorites", gson.toJsonTree(clean(favorites.toList())))
            add("playlists", gson.toJsonTree(playlists.toList()))
            add("playlistTracks", gson.toJsonTree(playlistTracksMap.mapValues { clean(it.value.toList()) }))
            // Local tracks are filtered out before take(100), so up to 100 remote history entries
            // are exported.
            add("history", gson.toJsonTree(clean(history.toList()).take(100)))
        }
    }
    
    fun restoreSnapshot(data: JsonObject) {
        // Throws IllegalArgumentException for a missing or different version before any collection
        // is touched.
        require(data.get("schemaVersion")?.asInt == 1)
        val f: List<Track>? = gson.fromJson(data.get("favorites"), object : TypeToken<List<Track>>() {}.type)
        val pl: List<Playlist>? = gson.fromJson(data.get("playlists"), object : TypeToken<List<Playlist>>() {}.type)
        val pt: Map<String, List<Track>>? = gson.fromJson(data.get("playlistTracks"), object : TypeToken<Map<String, List<Track>>>() {}.type)
        val h: List<Track>? = gson.fromJson(data.get("history"), object : TypeToken<List<Track>>() {}.type)
        
        // Sections are replaced one after another, and saveToDisk runs only once all four are in
        // place.
        favorites.clear()
        favorites.addAll(f!!)
        playlists.clear()
        playlists.addAll(pl!!)
        playlistTracksMap.clear()
        pt!!.forEach { (k, v) -> playlistTracksMap[k] = v.toMutableList() }
        history.clear()
        // History is capped at 100 entries, the same limit recordPlayed keeps.
        history.addAll(h!!.take(100))
        
        saveToDisk()
    }

    /**
     * Folds the guest library (`fentevel_library_prefs`) into the current
     * library, skipping favorites and playlists whose id is already present.
     */
    fun mergeGuest(context: Context) {
        // Reads the guest file whatever prefs currently points to; if the guest file is the
        // current one, every id already matches and nothing is added.
        val guestPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val gFavs: List<Track> = gson.fromJson(guestPrefs.getString(KEY_FAVORITES, "[]"), object : TypeToken<List<Track>>() {}.type) ?: emptyList()
        // Guest favorites whose id is new are appended at the end, in guest order.
        favorites.addAll(gFavs.filter { g -> favorites.none { it.id == g.id } })
        val gPl: List<Playlist> = gson.fromJson(guestPrefs.getString(KEY_PLAYLISTS, "[]"), object : TypeToken<List<Playlist>>() {}.type) ?: emptyList()
        val gPt: Map<String, List<Track>> = gson.fromJson(guestPrefs.getString(KEY_PLAYLIST_TRACKS, "{}"), object : TypeToken<Map<String, List<Track>>>() {}.type) ?: emptyMap()
        for (p in gPl) {
            if (playlists.none { it.id == p.id }) {
                playlists.add(p)
                // Tracks come across only with a newly added playlist; a playlist whose id already
                // exists keeps its own tracks.
                playlistTracksMap[p.id] = (gPt[p.id] ?: emptyList()).toMutableList()
            }
        }
        // The guest file itself is left unchanged.
        saveToDisk()
    }

    fun isFavorite(trackId: String): Boolean {
        return favorites.any { it.id == trackId }
    }

    fun toggleFavorite(track: Track): Boolean {
        // Matching is by id, so a copy with different fields still counts as the same favorite.
        val existingIndex = favorites.indexOfFirst { it.id == track.id }
        val isNowFav: Boolean
        if (existingIndex >= 0) {
            favorites.removeAt(existingIndex)
            isNowFav = false
        } else {
            // New favorites go to the front, flagged isFavorite = true.
            favorites.add(0, track.copy(isFavorite = true))
            isNowFav = true
        }
        
        // Update visual state in player
        if (PlayerStateManager.currentTrack?.id == track.id) {
            PlayerStateManager.currentTrack = PlayerStateManager.currentTrack?.copy(isFavorite = isNowFav)
        }
        // Only the first queue entry with this id gets the new flag.
        val queueIdx = PlayerStateManager.queue.indexOfFirst { it.id == track.id }
        if (queueIdx >= 0) {
            PlayerStateManager.queue[queueIdx] = PlayerStateManager.queue[queueIdx].copy(isFavorite = isNowFav)
        }

        // Report the like/dislike for tracks that have a Yandex id
        val yId = track.yandexId.ifEmpty { track.id.removePrefix("ym_") }
        if (yId.isNotEmpty() && yId.all { it.isDigit() }) {
            // Runs on the IO scope without waiting, so the return value and the local save never
            // depend on the network call.
            scope.launch {
                FentevelApiClient.sendWaveFeedback(if (isNowFav) "like" else "dislike", yId)
            }
        }
        
        saveToDisk()
        return isNowFav
    }

    fun createPlaylist(title: String, description: String = ""): Playlist {
        // A random UUID behind "pl_" keeps new ids distinct from each other.
        val id = "pl_${UUID.randomUUID()}"
        val pl = Playlist(id = id, title = title, coverUrl = "", trackCount = 0, description = description)
        playlists.add(0, pl)
        playlistTracksMap[id] = mutableListOf()
        saveToDisk()
        return pl
    }

    fun addTrackToPlaylist(playlistId: String, track: Track) {
        // Writing a new list back to the map, rather than editing the stored one, is what lets map
        // observers see the change.
        val tracks = playlistTracksMap[playlistId]?.toMutableList() ?: mutableListOf()
        // A track already in the playlist is ignored, and nothing is saved.
        if (tracks.none { it.id == track.id }) {
            tracks.add(track)
            playlistTracksMap[playlistId] = tracks
            
            val pIdx = playlists.indexOfFirst { it.id == playlistId }
            if (pIdx >= 0) {
                playlists[pIdx] = playlists[pIdx].copy(
                    trackCount = tracks.size,
                    coverUrl = if (track.coverUrl.isNotEmpty()) track.coverUrl else playlists[pIdx].coverUrl
                )
            }
            saveToDisk()
        }
    }

    fun removeTrackFromPlaylist(playlistId: String, trackId: String) {
        // An unknown playlist returns without saving; an absent track id still rewrites and saves
        // the same list.
        val tracks = playlistTracksMap[playlistId] ?: return
        val filtered = tracks.filterNot { it.id == trackId }.toMutableList()
        playlistTracksMap[playlistId] = filtered
        
        val pIdx = playlists.indexOfFirst { it.id == playlistId }
        if (pIdx >= 0) {
            playlists[pIdx] = playlists[pIdx].copy(trackCount = filtered.size)
        }
        saveToDisk()
    }

    fun getTracksForPlaylist(playlistId: String): List<Track> {
        // "favorites" is a reserved id that returns the favorites list instead of a stored
        // playlist.
        if (playlistId == "favorites") return favorites.toList()
        return playlistTracksMap[playlistId]?.toList() ?: emptyList()
    }

    fun deletePlaylist(id: String) {
        // Removes every playlist with this id, then drops its tracks.
        playlists.removeAll { it.id == id }
        playlistTracksMap.remove(id)
        saveToDisk()
    }

    /** Создаёт плейлист из переданных треков (без дублей по id). Пустой список треков не допускается. */
    fun importPlaylist(title: String, tracks: List<Track>): Playlist {
        require(tracks.isNotEmpty()) { "Нет треков для сохранения" }
        // distinctBy keeps the first occurrence: ids a, b, a become a, b and trackCount 2.
        val uniq = tracks.distinctBy { it.id }
        val id = "pl_${UUID.randomUUID()}"
        // A blank or whitespace-only title becomes "Импорт".
        val name = title.trim().ifBlank { "Импорт" }
        val pl = Playlist(
            id = id,
            title = name,
            coverUrl = uniq.first().coverUrl,
            trackCount = uniq.size
        )
        playlistTracksMap[pl.id] = uniq.toMutableList()
        playlists.add(0, pl)
        saveToDisk()
        return pl
    }

    fun recordPlayed(track: Track) {
        // Moves a replayed track to the front: history [a, b, c] playing b becomes [b, a, c].
        history.removeAll { it.id == track.id }
        history.add(0, track.copy(tags = emptyList()))
        // Trims from the oldest end until 100 entries remain.
        while (history.size > 100) history.removeAt(history.lastIndex)
        saveToDisk()
    }

    private fun loadFromDisk() {
        val p = prefs ?: return
        // Every section is emptied first, so one that fails to parse leaves none of the previous
        // account's data in the sections after it.
        history.clear(); favorites.clear(); playlists.clear(); playlistTracksMap.clear()
        try {
            // History uses the literal key "history" and defaults to "[]"; the other sections
            // default to null and are skipped when missing or empty.
            val histStr = p.getString("history", "[]")
            history.clear()
            val loadedHist: List<Track> = gson.fromJson(histStr, object : TypeToken<List<Track>>() {}.type) ?: emptyList()
            history.addAll(loadedHist)
            
            val favStr = p.getString(KEY_FAVORITES, null)
            favorites.clear()
            if (!favStr.isNullOrEmpty()) {
                val loaded: List<Track> = gson.fromJson(favStr, object : TypeToken<List<Track>>() {}.type)
                favorites.addAll(loaded)
            }

            val plStr = p.getString(KEY_PLAYLISTS, null)
            playlists.clear()
            if (!plStr.isNullOrEmpty()) {
                val loaded: List<Playlist> = gson.fromJson(plStr, object : TypeToken<List<Playlist>>() {}.type)
                playlists.addAll(loaded)
            }

            val ptStr = p.getString(KEY_PLAYLIST_TRACKS, null)
            playlistTracksMap.clear()
            if (!ptStr.isNullOrEmpty()) {
                val loaded: Map<String, List<Track>> = gson.fromJson(ptStr, object : TypeToken<Map<String, List<Track>>>() {}.type)
                loaded.forEach { (k, v) -> playlistTracksMap[k] = v.toMutableList() }
            }
        } catch (e: Exception) {
            // A parse failure is logged, and any later sections stay empty.
            e.printStackTrace()
        }
    }

    /**
     * SupervisorJob keeps one failed feedback launch from cancelling the others; toggleFavorite is
     * the only user.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun saveToDisk() {
        val p = prefs ?: return
        // Each collection is copied to a plain list or map before Gson serializes it.
        val favStr = gson.toJson(favorites.toList())
        val plStr = gson.toJson(playlists.toList())
        val ptStr = gson.toJson(playlistTracksMap.mapValues { it.value.toList() })
        val histStr = gson.toJson(history.toList())
        
        // One edit writes all four keys together; apply commits to disk asynchronously.
        p.edit()
            .putString(KEY_FAVORITES, favStr)
            .putString(KEY_PLAYLISTS, plStr)
            .putString(KEY_PLAYLIST_TRACKS, ptStr)
            .putString("history", histStr)
            .apply()
        // Runs after every successful save, including those from restoreSnapshot and mergeGuest.
        AccountRepository.libraryChanged()
    }
}
