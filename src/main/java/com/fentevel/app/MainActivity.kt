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

class MainActivity : ComponentActivity() {
    // Registered as a field so the launcher exists before the activity is started.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* result ignored */ }
    // Held for the activity's lifetime so it can be released in onDestroy.
    private var mediaController: ListenableFuture<MediaController>? = null

    /**
     * Every store is initialised before setContent, so the first composition reads loaded state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        LibraryRepository.init(this)
        AppPreferences.init(this)
        AccountRepository.init(this)
        AudioPreferences.init(this)
        // Kept after AudioPreferences.init; moving it earlier would restore before that store is
        // initialised.
        PlayerStateManager.restoreAudioPreferences()
        ListeningStats.init(this)
        LocalMarket.init(this)
        NotificationHistory.init(this)
        OfflineDownloads.init(this)
        PlaybackSession.init(this)
        // Kept after PlaybackSession.init for the same reason.
        PlayerStateManager.restoreSession()
        // Start the media service, then connect a controller to its session.
        startService(Intent(this, FentevelMediaService::class.java))
        // From API 33 posting notifications needs a runtime grant; older versions grant it at
        // install, so no prompt is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // buildAsync connects in the background; the future is the only handle kept.
        mediaController = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, FentevelMediaService::class.java)),
        ).buildAsync()
        setContent {
            com.fentevel.app.ui.theme.FentevelTheme { FentevelAppRoot() }
        }
    }

    override fun onDestroy() {
        // releaseFuture cancels a pending connection or releases a connected controller.
        mediaController?.let { MediaController.releaseFuture(it) }
        mediaController = null
        super.onDestroy()
    }
}
