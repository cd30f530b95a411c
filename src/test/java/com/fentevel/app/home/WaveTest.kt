package com.fentevel.app.home

import android.animation.ValueAnimator
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.fentevel.app.TestBackend
import com.fentevel.app.player.PlayerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 7, job 3: the "Моя волна" play button on home, with the app's player and media service (the modes sheet: HomeTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1400dp")
class WaveTest : PlayerTest() {
    // Device animations off (set before the activity starts), so the playing wave's artwork lets Compose go idle.
    @get:Rule val noAnimations = object : TestWatcher() {
        override fun starting(description: Description) = animations(0f)
        override fun finished(description: Description) = animations(1f)
        fun animations(scale: Float) { ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, scale) }
    }
    private fun waveRequests() = TestBackend.output().lines().filter { it.startsWith("REQ GET /api/yandex/wave?") }
    /** A (re)start clears the queue and the wave history, so its first request sends no queue. */
    private fun waveStarts() = waveRequests().count { it.contains("wave?queue=&") }
    private fun playWave() = compose.onNodeWithContentDescription("Play Wave").performClick()

    @Test fun playButtonStartsThePersonalWaveThenPausesAndResumesIt() {
        compose.waitUntil(20_000) { shown("Режимы волны >") }
        val starts = waveStarts()
        playWave()
        pump { psm.currentTrackFromPersonalWave && psm.isPlaying }
        assertEquals(starts + 1, waveStarts())
        playWave()
        pump { !player.playWhenReady }
        playWave()
        pump { player.playWhenReady }
        assertTrue(psm.currentTrackFromPersonalWave)
        assertEquals("a running wave is paused and resumed, not restarted", starts + 1, waveStarts())
        // The queue runs out while a background fetch is still in flight: the next track is fetched and played all the same.
        val last = psm.currentTrack!!
        psm.queue.retainAll { it.id == last.id }
        psm.isFetchingMoreWave = true
        psm.nextTrack()
        pump { psm.currentTrack?.id != last.id && psm.isPlaying }
    }
}
