package com.fentevel.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.features.artist.ArtistScreen
import com.fentevel.app.features.home.HomeScreen
import com.fentevel.app.features.library.CatalogAlbumScreen
import com.fentevel.app.features.library.DownloadsScreen
import com.fentevel.app.features.library.LibraryScreen
import com.fentevel.app.features.library.PlaylistDetailScreen
import com.fentevel.app.features.search.SearchScreen
import com.fentevel.app.features.settings.SettingsScreen
import com.fentevel.app.features.stats.MarketScreen
import com.fentevel.app.features.stats.ProfileStatsScreen

/**
 * Maps a route string to its screen. Forward and back moves all go through the same backStack,
 * route and compact state, so every screen edits one shared history.
 */
@Composable
internal fun ScreenContent(
    screen: String,
    backStack: MutableState<List<String>>,
    route: MutableState<String>,
    compact: MutableState<Boolean>,
    notificationsOpen: MutableState<Boolean>,
) {
    // Fixed names are matched exactly before the prefixed routes. Any string that matches nothing,
    // including an empty one, falls through to HomeScreen.
    when {
        // fentevelAppRootGoBack takes backStack before route, while fentevelAppRootNavigate takes
        // route first. Both share the MutableState type, so swapping them still compiles; keep the
        // order when adding screens.
        screen == "downloads" -> DownloadsScreen(
            onBack = { fentevelAppRootGoBack(backStack, route, compact) },
        )
        screen == "market" -> MarketScreen(
            onBack = { fentevelAppRootGoBack(backStack, route, compact) },
        )
        screen == "settings" -> SettingsScreen(
            onBack = { fentevelAppRootGoBack(backStack, route, compact) },
        )
        // Track clicks only show the fullscreen player and push no route onto backStack.
        screen == "search" -> SearchScreen(
            onTrackClick = {
                PlayerStateManager.setFullscreenPlayerVisible(true)
            },
            onArtistClick = { id ->
                fentevelAppRootNavigate(route, backStack, compact, "artist:$id")
            },
            onAlbumClick = { id ->
                fentevelAppRootNavigate(route, backStack, compact, "album:$id")
            },
        )
        screen == "library" -> LibraryScreen(
            onDownloadsClick = {
                fentevelAppRootNavigate(route, backStack, compact, "downloads")
            },
            onPlaylistClick = { playlistId ->
                fentevelAppRootNavigate(route, backStack, compact, "playlist:$playlistId")
            },
            onTrackClick = {
                PlayerStateManager.setFullscreenPlayerVisible(true)
            },
        )
        screen == "profile" -> ProfileStatsScreen(
            onMarketClick = {
                fentevelAppRootNavigate(route, backStack, compact, "market")
            },
            onSettingsClick = {
                fentevelAppRootNavigate(route, backStack, compact, "settings")
            },
            onArtistClick = { id -> fentevelAppRootNavigate(route, backStack, compact, "artist:$id") },
            onTrackClick = { PlayerStateManager.setFullscreenPlayerVisible(true) },
        )
        // The id is whatever follows the prefix, so "artist:42" opens artist "42" and a bare
        // "artist:" passes an empty id.
        screen.startsWith("artist:") -> ArtistScreen(
            artistId = screen.removePrefix("artist:"),
            onBack = { fentevelAppRootGoBack(backStack, route, compact) },
            onTrackClick = { PlayerStateManager.setFullscreenPlayerVisible(true) },
            onAlbumClick = { fentevelAppRootNavigate(route, backStack, compact, "album:$it") },
        )
        screen.startsWith("playlist:") -> PlaylistDetailScreen(
            playlistId = screen.removePrefix("playlist:"),
            onBack = { fentevelAppRootGoBack(backStack, route, compact) },
            onTrackClick = { PlayerStateManager.setFullscreenPlayerVisible(true) },
            onArtistClick = { id -> fentevelAppRootNavigate(route, backStack, compact, "artist:$id") },
        )
        screen.startsWith("album:") -> CatalogAlbumScreen(
            albumId = screen.removePrefix("album:"),
            onBack = { fentevelAppRootGoBack(backStack, route, compact) },
            onArtistClick = { id -> fentevelAppRootNavigate(route, backStack, compact, "artist:$id") },
        )
        else -> HomeScreen(
            onTrackClick = {
                PlayerStateManager.setFullscreenPlayerVisible(true)
            },
            onArtistClick = { id ->
                fentevelAppRootNavigate(route, backStack, compact, "artist:$id")
            },
            onAlbumClick = { album ->
                fentevelAppRootNavigate(route, backStack, compact, "album:${album.id}")
            },
            onNotificationsClick = { notificationsOpen.value = true },
        )
    }
}
