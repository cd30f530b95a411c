package com.fentevel.app.player

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioTrack
import android.media.audiofx.Equalizer
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fentevel.app.MainActivity
import com.fentevel.app.TestBackend
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.AudioPreferences
import com.fentevel.app.core.data.ListeningStats
import com.fentevel.app.core.data.OfflineDownloads
import com.fentevel.app.core.data.PlaybackSession
import com.fentevel.app.core.media.FentevelMediaService
import com.fentevel.app.core.media.PlayerStateManager
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.network.BackendCatalog
import com.fentevel.app.data.User
import com.fentevel.app.data.forgetPrefs
import com.fentevel.app.data.freshStores
import com.fentevel.app.data.newUser
import com.fentevel.app.data.onMain
import com.fentevel.app.data.waitFor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowEqualizer

/**
 * The app as a fresh process starts it for a signed-in user: MainActivity, and the media service it asks for
 * (created by the test, as Android would). The stand-in streams a 5 s WAV, played on [DeviceAudioTrack] in
 * the looper's time.
 */
abstract class PlayerTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var user: User
    lateinit var chart: List<Track>
    private var scenario: ActivityScenario<MainActivity>? = null
    var service: ServiceController<FentevelMediaService>? = null
    val player get() = PlayerStateManager.exoPlayer!!
    val psm = PlayerStateManager

    @Before fun startApp() {
        TestBackend.url
        freshStores()
        user = newUser()
        AppPreferences.finishOnboarding(emptyList())
        listOf(AudioPreferences, PlaybackSession, OfflineDownloads).forEach(::forgetPrefs)
        ListeningStats.javaClass.getDeclaredField("preferences").apply { isAccessible = true }.set(ListeningStats, null)
        ListeningStats.tracks.clear(); ListeningStats.days.clear()
        newProcess()
        launch()
        chart = onMain { BackendCatalog.chart() }
    }

    @After fun closeApp() {
        // Reset while the activity still runs: a state write after it has gone leaves Compose never idle in the next test.
        AccountRepository.maxPlus = false
        service?.destroy(); service = null
        scenario?.close(); scenario = null
    }

    /** A new process keeps the stores' files but none of the player's memory. */
    fun newProcess() = with(psm) {
        currentTrack = null; queue.clear(); isShuffle = false; isRepeat = false; isFullscreenPlayerVisible = false
        isPlaying = false; isBuffering = false
        playbackError = null; elapsedMs = 0; progress = 0f
        listOf("sessionInitialized", "restoringSession").forEach { javaClass.getDeclaredField(it).apply { isAccessible = true }.set(this, false) }
        (javaClass.getDeclaredField("playbackHistory").apply { isAccessible = true }.get(this) as MutableCollection<*>).clear()
    }

    fun launch() {
        // MainActivity binds a MediaController it never uses; with no binder handed out it gives up quietly. The service
        // is created after onCreate (as startService does), so the session is restored before the player attaches.
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context as Application).setComponentNameAndServiceForBindService(ComponentName(context, FentevelMediaService::class.java), null)
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            service = Robolectric.buildService(FentevelMediaService::class.java, shadowOf(it).nextStartedService).create().startCommand(0, 0)
        }
    }

    fun restartService() {
        service?.destroy()
        service = Robolectric.buildService(FentevelMediaService::class.java).create()
    }

    fun pump(condition: () -> Boolean) = waitFor(30, condition)
    fun shown(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    fun tap(description: String) = compose.onAllNodesWithContentDescription(description).onFirst().performClick()
    fun pause() { player.pause(); pump { !psm.isPlaying } }
    fun slider(range: ClosedFloatingPointRange<Float>) = compose.onAllNodes(SemanticsMatcher("slider $range") {
        it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == range
    }).onFirst()
    fun miniPlayer(track: Track) =
        compose.onNode(hasText(track.title) and hasAnyChild(hasText(track.artist)) and hasClickAction())
    fun notification() = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java))
        .allNotifications.lastOrNull()?.extras?.let { it.getCharSequence("android.title").toString() to it.getCharSequence("android.text").toString() }

    fun weight(text: String): FontWeight? {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onAllNodesWithText(text).onFirst().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.first().layoutInput.style.fontWeight
    }

    /** Taps the track on the home chart (the home screen starts it, the root opens the player) and waits until it plays. */
    fun playFromHome(index: Int): Track {
        val track = chart[index]
        compose.waitUntil(20_000) { shown(track.title) }
        // The chart card holds only the title (a mix card of the same name also says "Плейлист").
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(AnnotatedString(track.title))) and hasClickAction())
            .onFirst().performClick()
        pump { psm.isPlaying && psm.elapsedMs > 0 }
        return track
    }
}

/** A device equalizer: five bands, 60 Hz to 14 kHz, of ±15 dB (Robolectric's own reports 0 Hz and 0..0 mB). */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val key = parameter.duplicate().order(ByteOrder.nativeOrder())
        val value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
        when (key.getInt(0)) {
            Equalizer.PARAM_LEVEL_RANGE -> value.putShort(0, -1500).putShort(2, 1500)
            Equalizer.PARAM_CENTER_FREQ -> value.putInt(0, listOf(60, 230, 910, 3600, 14000)[key.getInt(4)] * 1000)
            else -> return super.getDefaultParameter(parameter)
        }
        return Optional.of(value)
    }
}

/** An audio output that plays at its sample rate on the looper clock (Robolectric's own plays all that is written at once). */
@Implements(AudioTrack::class)
class DeviceAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var frames = 0L
    private var at = 0L

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) frames += (now - at) * track.sampleRate / 1000
        at = now
        frames = minOf(frames, super.getPlaybackHeadPosition().toLong())
        return frames.toInt()
    }

    @Implementation override fun play() { super.play(); at = SystemClock.uptimeMillis() }

    @Implementation override fun flush() { super.flush(); frames = 0 }
}
