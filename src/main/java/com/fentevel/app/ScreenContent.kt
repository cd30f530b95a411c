/*
 * Turns a route string into one composable screen and wires each screen's callbacks back into
 * routing. Routes are either fixed names or a prefix and a colon followed by an id. Callbacks
 * build new routes of that same form and pass them to navigate, so screens never reference each
 * other directly. Track taps on any screen skip routing and instead set the shared fullscreen
 * player flag on PlayerStateManager.
 */
package com.fentevel.app

import androidx.compose.runtime.Composable
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.features.artist.ArtistScreen
import com.fentevel.app.features.home.HomeScreen
import com.fentevel.app.features.library.CatalogAlbumScreen
import com.fentevel.app.features.library.DownloadsScreen
import com.fentevel.app.features.library.LibraryScreen
import com.fentevel.app.features.library.PlaylistDetailScreen
import com.fentevel.app.features.search.SearchScreen
import com.fentevel.app.features.settings.LegacySettingsScreen
import com.fentevel.app.features.stats.MarketScreen
import com.fentevel.app.features.stats.ProfileStatsScreen

/**
 * Maps a route string to its screen. Forward and back moves all go through the root's navigate
 * and goBack, so every screen edits one shared history.
 */
@Composable
internal fun ScreenContent(
    screen: String,
    currentRoute: () -> String,
    navigate: (String) -> Unit,
    goBack: () -> Unit,
    onNotifications: () -> Unit,
) {
    // Exact names are tested before prefixes, and anything unmatched, including an empty or
    // unknown route, falls through to HomeScreen.
    when {
        screen == "downloads" -> DownloadsScreen(
            onBack = { goBack() },
        )
        screen == "market" -> MarketScreen(
            onBack = { goBack() },
        )
        screen == "settings" -> LegacySettingsScreen(
            onBack = { goBack() },
        )
        // Picking a track here opens the fullscreen player through shared state rather than
        // pushing a route onto the history.
        screen == "search" -> SearchScreen(
            onTrackSelect = {
                PlayerStateManager.isFullscreenPlayerVisible = true
            },
            onArtistClick = { id ->
                navigate("artist:$id")
            },
            onAlbumClick = { id ->
                navigate("album:$id")
            },
        )
        screen == "library" -> LibraryScreen(
            onDownloads = {
                navigate("downloads")
            },
            onOpenPlaylist = { playlistId ->
                navigate("playlist:$playlistId")
            },
            onTrackClick = {
                PlayerStateManager.isFullscreenPlayerVisible = true
            },
        )
        // Market and settings are opened as fixed routes, and those screens only offer goBack, so
        // leaving them goes back through the shared history.
        screen == "profile" -> ProfileStatsScreen(
            onOpenMarket = {
                navigate("market")
            },
            onOpenSettings = {
                navigate("settings")
            },
            onOpenArtist = { id -> navigate("artist:$id") },
            onTrackClick = { PlayerStateManager.isFullscreenPlayerVisible = true },
        )
        // Everything after the prefix becomes artistName, so "artist:7" gives "7". removePrefix
        // strips only the leading occurrence, so a colon later in the id is kept.
        screen.startsWith("artist:") -> ArtistScreen(
            artistName = screen.removePrefix("artist:"),
            onBack = { goBack() },
            onTrackClick = { PlayerStateManager.isFullscreenPlayerVisible = true },
            onAlbumClick = { navigate("album:$it") },
        )
        screen.startsWith("playlist:") -> PlaylistDetailScreen(
            playlistId = screen.removePrefix("playlist:"),
            onBack = { goBack() },
            onTrackClick = { PlayerStateManager.isFullscreenPlayerVisible = true },
            onArtistClick = { id -> navigate("artist:$id") },
        )
        // The id is passed on as text without parsing, so "album:42" yields albumId "42", and a
        // malformed id reaches CatalogAlbumScreen unchanged.
        screen.startsWith("album:") -> CatalogAlbumScreen(
            albumId = screen.removePrefix("album:"),
            onBack = { goBack() },
            onArtistClick = { id -> navigate("artist:$id") },
        )
        else -> HomeScreen(
            onTrackClick = {
                PlayerStateManager.isFullscreenPlayerVisible = true
            },
            onArtistClick = { id ->
                navigate("artist:$id")
            },
            onAlbumClick = { album ->
                navigate("album:${album.id}")
            },
            onNotifications = onNotifications,
        )
    }
}
