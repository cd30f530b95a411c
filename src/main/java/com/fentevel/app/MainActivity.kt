/*
 * Sets up the app's stores and media playback when the activity starts, then shows the Compose
 * root. The activity initializes each data store with itself as context and restores player state
 * from two of them. It starts the media service, asks for notification permission on newer Android
 * versions, and builds a media controller asynchronously, which it releases in onDestroy. The root
 * composable keeps a saved route and back-stack history. It layers screen content, the playback
 * dock, the full-screen player, lyrics and the notification sheet, and the back button closes
 * these overlays in a fixed order before it pops history.
 */
package com.fentevel.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.fentevel.app.core.designsystem.theme.FentevelTheme
import com.google.common.util.concurrent.ListenableFuture
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.AudioPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.data.ListeningStats
import com.fentevel.app.core.data.LocalMarket
import com.fentevel.app.core.data.NotificationHistory
import com.fentevel.app.core.data.OfflineDownloads
import com.fentevel.app.core.data.PlaybackSession
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.media.FentevelMediaService
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.fentevel.app.core.designsystem.components.AppBackdrop
import com.fentevel.app.core.designsystem.components.OverlayFocus
import com.fentevel.app.core.designsystem.components.blockTouchesBelow
import com.fentevel.app.core.designsystem.components.overlayBlur
import com.fentevel.app.features.home.ArtistOnboarding
import com.fentevel.app.features.navigation.BottomTab
import com.fentevel.app.features.navigation.PlaybackDock
import com.fentevel.app.features.navigation.TabletNavigation
import com.fentevel.app.features.player.NoticeBanner
import com.fentevel.app.features.player.NotificationSheet
import com.fentevel.app.features.settings.AuthScreen
import kotlin.math.abs

/**
 * Does all start-up wiring in onCreate and releases the media controller in onDestroy.
 */
class MainActivity : ComponentActivity() {
    // Registered as a field so the launcher exists before the activity is started.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* result ignored */ }
    // Held for the activity's lifetime so it can be released in onDestroy.
    private var controllerFuture: ListenableFuture<MediaController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Every store gets the activity as context before setContent runs, so the first
        // composition reads initialized stores.
        LibraryRepository.init(this)
        AppPreferences.init(this)
        AccountRepository.init(this)
        AudioPreferences.init(this)
        // Comes directly after AudioPreferences.init, as restoreSession below comes after
        // PlaybackSession.init; each restore follows the init of the store it matches.
        PlayerStateManager.restoreAudioPreferences()
        ListeningStats.init(this)
        LocalMarket.init(this)
        NotificationHistory.init(this)
        OfflineDownloads.init(this)
        PlaybackSession.init(this)
        PlayerStateManager.restoreSession()
        // Start the media service, then connect a controller to its session.
        startService(Intent(this, FentevelMediaService::class.java))
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip this; newer ones ask only when it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // buildAsync returns a future at once and connects in the background; nothing here waits
        // for or reads the controller.
        controllerFuture = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, FentevelMediaService::class.java)),
        ).buildAsync()
        setContent {
            FentevelTheme { FentevelAppRoot() }
        }
    }

    override fun onDestroy() {
        // releaseFuture releases the controller if it connected, or cancels the pending connection
        // otherwise.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        super.onDestroy()
    }
}

/**
 * Root composable: gates on sign-in and onboarding, then hosts navigation, the player overlays and notifications.
 */
@Composable
fun FentevelAppRoot() {
    // These early returns mean none of the state below is created until the user is signed in and
    // onboarding is complete.
    if (!AccountRepository.signedIn) { AuthScreen(); return }
    if (!AppPreferences.onboardingComplete) { ArtistOnboarding(); return }

    val userId = AccountRepository.userId
    // Keyed on userId, so a different account cancels the running sync observer and starts a new
    // one.
    LaunchedEffect(userId) { AccountRepository.observeSync() }

    // After navigate or goBack, the last element of history always equals route; rememberSaveable
    // keeps both across recreation.
    var route by rememberSaveable { mutableStateOf("home") }
    var history by rememberSaveable { mutableStateOf(listOf("home")) }
    val saveableStateHolder = rememberSaveableStateHolder()
    var showLyrics by rememberSaveable { mutableStateOf(false) }
    // Unlike showLyrics, this and compactNav use plain remember, so they reset to false when the
    // activity is recreated.
    var showNotifications by remember { mutableStateOf(false) }
    var compactNav by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Keyed on density so the 24dp threshold is converted with the current screen density.
    val navScrollConnection = remember(density) {
        object : NestedScrollConnection {
            /**
             * Running sum of vertical scroll consumed in one direction, in pixels.
             */
            var accumulated = 0f

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                if (consumed.y != 0f) {
                    // A negative product means the direction flipped, so the sum restarts; e.g.
                    // accumulated 30 and consumed.y −5 give −150, so it becomes 0, then −5.
                    if (accumulated * consumed.y < 0f) accumulated = 0f
                    accumulated += consumed.y
                    // The threshold is 24dp in pixels, e.g. 63 px at density 2.625; a negative sum
                    // compacts the navigation, a positive one restores it, then the sum restarts.
                    if (abs(accumulated) > with(density) { 24.dp.toPx() }) {
                        compactNav = accumulated < 0f
                        accumulated = 0f
                    }
                }
                // Returning zero means this connection only watches scrolling and never takes any
                // from its parent.
                return Offset.Zero
            }
        }
    }
    fun navigate(value: String) {
        // Selecting the current route again does nothing, so history gains no duplicate and
        // compactNav is left as is.
        if (route == value) return
        // Root tabs reset the history; other routes are appended, keeping the last 30.
        history = if (value in listOf("home", "library", "search", "profile")) {
            // Example: from [home, artist:7], choosing library leaves [library], and back from
            // there falls to home.
            listOf(value)
        } else {
            (history + value).takeLast(30)
        }
        route = value
        // Any navigation brings back the full navigation bar.
        compactNav = false
    }

    fun goBack() {
        // With one entry left, back resets to home instead of emptying the list, so history.last()
        // never fails.
        history = if (history.size > 1) history.dropLast(1) else listOf("home")
        route = history.last()
        compactNav = false
    }
    // Back is taken over only when there is something to close or pop; on home with no overlay,
    // the default back handling applies.
    val canGoBack = (showLyrics || PlayerStateManager.isFullscreenPlayerVisible || route != "home" || showNotifications)
    BackHandler(enabled = canGoBack) {
        // The order matches the drawing order: the notification sheet (drawn last) closes first,
        // then lyrics, then the player, then route history.
        when {
            showNotifications -> showNotifications = false
            showLyrics -> showLyrics = false
            PlayerStateManager.isFullscreenPlayerVisible -> PlayerStateManager.isFullscreenPlayerVisible = false
            route != "home" -> goBack()
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // At 840dp and wider the side rail navigates; narrower screens use the dock's tabs
        // instead.
        val tabletLayout = maxWidth >= 840.dp
        // Routes that are not tabs highlight a parent: settings and market map to PROFILE, all
        // others (e.g. artist:7) to LIBRARY.
        val selectedRoot = BottomTab.entries.firstOrNull { it.route == route }
            ?: if (route == "settings" || route == "market") BottomTab.PROFILE else BottomTab.LIBRARY
        // Backdrop and content blur while the player, lyrics or notifications are open, or while
        // the OverlayFocus sheet count is above zero.
        var blurBackdrop = PlayerStateManager.isFullscreenPlayerVisible || showLyrics || showNotifications || OverlayFocus.sheets > 0
        // While the player or lyrics cover the screen, semantics of the content below are cleared
        // so accessibility services skip it.
        var coveredContent = if (PlayerStateManager.isFullscreenPlayerVisible || showLyrics) Modifier.clearAndSetSemantics { } else Modifier
        if (AppPreferences.backgroundUri.isNotEmpty()) {
            AppBackdrop(AppPreferences.backgroundUri, Modifier.overlayBlur(blurBackdrop))
        }
        if (tabletLayout) {
            TabletNavigation(
                current = selectedRoot,
                onTab = { navigate(it.route) },
                modifier = Modifier.align(Alignment.CenterStart).then(coveredContent).overlayBlur(blurBackdrop),
            )
        }
        // Content is capped at 1120dp and centered; on tablets a 90dp start padding clears the
        // rail; scroll events here feed compactNav.
        Box(
            Modifier
                .widthIn(max = 1120.dp)
                .fillMaxSize()
                .align(Alignment.TopCenter)
                .padding(start = if (tabletLayout) 90.dp else 0.dp)
                .nestedScroll(navScrollConnection)
                .then(coveredContent)
                .overlayBlur(blurBackdrop),
        ) {
            // The new screen fades in and slides from a tenth of its width to the right; the old
            // one fades and slides a fourteenth to the left.
            AnimatedContent(
                targetState = route,
                transitionSpec = {
                    (
                        fadeIn(tween(220)) + slideInHorizontally(
                            animationSpec = tween(380, easing = FastOutSlowInEasing),
                        ) { it / 10 }
                    ).togetherWith(
                        fadeOut(tween(150)) + slideOutHorizontally(
                            animationSpec = tween(300),
                        ) { -it / 14 },
                    )
                },
                label = "screenTransition",
            ) { targetRoute ->
                // Each route keeps its own saveable state while switching screens.
                // The route is passed as a lambda, so the latest value is read at call time.
                // During a transition, the outgoing screen's targetRoute differs from it.
                ScreenHost(targetRoute, saveableStateHolder, { route }, ::navigate, ::goBack) { showNotifications = true }
            }
        }

        if (!PlayerStateManager.isFullscreenPlayerVisible && !showLyrics) {
            // compact needs all three: phone layout, a compacting scroll, and the compactOnScroll
            // preference; the dock shows tabs only when there is no rail.
            PlaybackDock(
                currentTab = selectedRoot,
                compact = !tabletLayout && compactNav && AppPreferences.compactOnScroll,
                onTab = { navigate(it.route) },
                onArtist = { artistId -> navigate("artist:${artistId}") },
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .align(Alignment.BottomCenter)
                    .overlayBlur(OverlayFocus.sheets > 0),
                navigation = !tabletLayout,
            )
        }

        // Opening lyrics leaves the player flag set but hides the player; closing lyrics brings
        // the player back if that flag is still true.
        var fullscreenPlayerActive = PlayerStateManager.isFullscreenPlayerVisible && !showLyrics
        // Enters from below by its full height and leaves the same way.
        AnimatedVisibility(
            visible = fullscreenPlayerActive,
            modifier = Modifier.fillMaxSize().blockTouchesBelow(),
            enter = slideInVertically(animationSpec = tween(420, easing = FastOutSlowInEasing)) { it },
            exit = slideOutVertically(animationSpec = tween(360, easing = FastOutSlowInEasing)) { it },
        ) { FullscreenPlayerHost({ showLyrics = true }, ::navigate) }

        // Slides a quarter of its height while fading.
        AnimatedVisibility(
            visible = showLyrics,
            modifier = Modifier.fillMaxSize().blockTouchesBelow(),
            enter = fadeIn(tween(220)) + slideInVertically(tween(380)) { it / 4 },
            exit = fadeOut(tween(200)) + slideOutVertically(tween(300)) { it / 4 },
        ) { LyricsOverlay { showLyrics = false } }

        // Composed after both overlays, so it draws above them; its callback opens the
        // notification sheet.
        NoticeBanner(
            { showNotifications = true },
            Modifier.align(Alignment.TopCenter),
        )
        // Drawn last, above every other layer; its dismiss callback and the back button both clear
        // the flag.
        if (showNotifications) NotificationSheet { showNotifications = false }
    }
}
