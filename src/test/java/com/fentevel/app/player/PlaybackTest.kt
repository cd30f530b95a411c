/*
 * Plays the app end to end through MainActivity, the media service and a real player on a 5 s
 * stream, checking UI controls against PlayerStateManager and ExoPlayer state. The cases cover the
 * mini and full-screen players, the queue sheet, lyrics, equalizer and effects, listening
 * statistics, restoring a session after a restart, and the mini-player preset. Most steps call
 * pause() after starting a track, so later taps act on a stopped player and assertions on position
 * do not race the clock.
 */
package com.fentevel.app.player

import android.media.audiofx.AudioEffect
import android.os.SystemClock
import android.media.audiofx.PresetReverb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.fentevel.app.TestBackend
import com.fentevel.app.core.data.AccountRepository
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.AudioPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.data.ListeningStats
import com.fentevel.app.core.media.SpatialAudio
import com.fentevel.app.core.model.Track
import com.fentevel.app.data.forgetPrefs
import com.fentevel.app.features.miniplayer.MiniPlayerPreset
import com.google.gson.JsonParser
import java.net.URL
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioEffect

/** Issue 10: playback through the app's root, its media service and the stand-in's audio. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1400dp")
class PlaybackTest : PlayerTest() {
    @Test fun tapPlaysShowsMiniPlayerAndNotificationAndControlsWork() {
        val first = playFromHome(0)
        assertEquals(first.id, psm.currentTrack?.id)
        assertTrue(player.isPlaying && player.currentPosition > 0)
        pause()
        tap("Свернуть плеер")
        miniPlayer(first).assertExists()
        pump { notification() == first.title to first.artist }
        tap("Воспроизвести"); pump { psm.isPlaying }
        tap("Пауза"); pump { !psm.isPlaying }
        val index = psm.queue.indexOfFirst { it.id == psm.currentTrack?.id }
        tap("Дальше")
        assertEquals(psm.queue[index + 1].id, psm.currentTrack?.id)
        pause()
        // Swiping right is "previous": past 3 s it restarts the track, otherwise it goes back in the history.
        psm.seekToTime(4000)
        miniPlayer(psm.currentTrack!!).performTouchInput { swipeRight() }
        assertEquals(psm.queue[index + 1].id, psm.currentTrack?.id)
        assertEquals(0L, psm.elapsedMs)
        miniPlayer(psm.currentTrack!!).performTouchInput { swipeRight() }
        assertEquals(psm.queue[index].id, psm.currentTrack?.id)
    }

    @Test fun seekShuffleAndRepeatInTheFullScreenPlayer() {
        playFromHome(0); pause()
        slider(0f..1f).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // The slider runs from 0 to 1 over the 5 s track, so 0.5 gives 0.5 × 5000 = 2500 ms; the
        // player itself then reaches that position within 100 ms.
        assertEquals(2500L, psm.elapsedMs)
        pump { player.currentPosition in 2400..2600 }
        tap("Перемешать")
        val before = psm.currentTrack!!.id
        tap("Следующий трек")
        assertNotEquals(before, psm.currentTrack!!.id)
        tap("Перемешать"); pause()
        // On the last track with repeat off, next stays put and leaves the player paused; once
        // repeat is turned on, next wraps round to the first track.
        psm.playTrack(psm.queue.last()); pause()
        tap("Следующий трек")
        assertEquals(psm.queue.last().id, psm.currentTrack?.id)
        assertFalse(player.playWhenReady)
        tap("Повторить")
        tap("Следующий трек")
        assertEquals(psm.queue.first().id, psm.currentTrack?.id)
    }

    @Test fun trackWithoutStreamShowsTheMessageAndStopsTheOldAudio() {
        playFromHome(0)
        // This track has no stream, so the player drops to idle, the earlier track's audio stops
        // and the message is shown.
        psm.playTrack(Track("local-1", "Без звука", "Никто", ""))
        pump { player.playbackState == Player.STATE_IDLE }
        assertFalse(player.isPlaying)
        compose.waitUntil(10_000) { shown("Для этого трека источник не вернул аудиопоток") }
    }

    @Test fun fullScreenPlayerOpensFromMiniPlayerWithLikeDislikeCoverTapsAndArtist() {
        val first = playFromHome(0); pause()
        tap("Свернуть плеер")
        miniPlayer(first).performClick()
        assertTrue(psm.isFullscreenPlayerVisible)
        compose.onNodeWithContentDescription("Обложка").assertExists()
        compose.onNodeWithText(first.title).assertExists()
        tap("Избранное")
        assertTrue(LibraryRepository.isFavorite(first.id))
        // A like is also sent to the backend as wave feedback carrying the track's Yandex id,
        // which feedback() reads back from its log.
        pump { feedback().any { it.contains("\"like\"") && it.contains(first.yandexId) } }
        // Cover taps: double = "like" (toggles back), triple = "next", as set by default.
        compose.onNodeWithContentDescription("Обложка").performTouchInput { doubleClick() }
        compose.waitUntil(5_000) { !LibraryRepository.isFavorite(first.id) }
        // Three clicks 80 ms apart form a triple tap, which skips to chart[1].
        compose.onNodeWithContentDescription("Обложка").performTouchInput { click(); advanceEventTime(80); click(); advanceEventTime(80); click() }
        compose.waitUntil(5_000) { psm.currentTrack?.id == chart[1].id }
        pause()
        // The dislike both records the id and skips on to chart[2].
        tap("Не включать часто")
        assertTrue(chart[1].id in AppPreferences.dislikedIds)
        assertEquals(chart[2].id, psm.currentTrack?.id)
        pause()
        // Tapping the artist closes the full-screen player and opens the artist page.
        click(chart[2].artist)
        assertFalse(psm.isFullscreenPlayerVisible)
        compose.waitUntil(20_000) { shown("Популярные треки") }
    }

    /**
     * Reads the backend's feedback log as a JSON array and keeps only the entries that mention
     * this user's login.
     */
    private fun feedback() = JsonParser.parseString(URL(TestBackend.url + "/api/yandex/wave/feedback/log").readText())
        .asJsonArray.map { it.toString() }.filter { it.contains(user.login) }

    @Test fun queueSheetListsQueueAndHistoryPlaysRemovesAndShowsEmpty() {
        playFromHome(0); pause()
        tap("Очередь")
        compose.waitUntil(10_000) { shown(chart[3].title) }
        click(chart[2].title)
        assertEquals(chart[2].id, psm.currentTrack?.id)
        pause()
        // A left swipe on a queue row removes that track from the queue.
        compose.onNodeWithText(chart[3].title).performTouchInput { swipeLeft() }
        assertFalse(psm.queue.any { it.id == chart[3].id })
        click("History")
        compose.waitUntil(10_000) { shown(chart[0].title) }
        click(chart[0].title)
        assertEquals(chart[0].id, psm.currentTrack?.id)
        pause()
        // Clearing the history in the repository is enough for the open sheet to show its empty
        // message.
        LibraryRepository.history.clear()
        compose.waitUntil(10_000) { shown("Вы ещё ничего не слушали") }
    }

    @Test fun lyricsSyncedPlainNoneAndFailed() {
        playFromHome(0); pause()
        // Each call replaces the queue with the single chart track of that title and starts it.
        fun play(title: String) = psm.setQueue(listOf(chart.first { it.title == title }), true)
        play("Пять ветров"); pause()
        tap("Текст")
        compose.waitUntil(10_000) { shown("Каждый зовёт домой") }
        psm.seekToTime(3000)
        // At 3000 ms this line is current and drawn Bold, while the line before it is drawn
        // SemiBold.
        compose.waitUntil(5_000) { weight("Каждый зовёт домой") == FontWeight.Bold }
        assertEquals(FontWeight.SemiBold, weight("Пять ветров над рекой"))
        click("Я открою окно")
        // Tapping a synced line seeks to its start, here 4200 ms.
        assertEquals(4200L, psm.elapsedMs)
        compose.waitUntil(5_000) { weight("Я открою окно") == FontWeight.Bold }
        play("Старый сад")
        compose.waitUntil(10_000) { shown("Яблоки в траве") }
        // The plain lyrics for this track have no current line, so it stays SemiBold.
        assertEquals(FontWeight.SemiBold, weight("Яблоки в траве"))
        play("Северный берег")
        compose.waitUntil(10_000) { shown("Текст для этого трека не найден") }
        // With the backend stopped, the lyrics fetch fails; finally restarts it so later tests
        // still have it.
        TestBackend.stop()
        try {
            play("Тёплый снег")
            pump { shown("Сервис текста временно недоступен") }
        } finally {
            TestBackend.start()
        }
    }

    @Test fun equalizerBandsChangeSaveAndComeBackOnANewAudioSession() {
        playFromHome(0); pause()
        tap("Звук")
        click("Эквалайзер")
        compose.waitUntil(10_000) { shown("60 Гц", substring = true) }
        // The slider range of ±1500 is the device equalizer's level range, and 600 goes to the
        // first band, which the saved level for 60 Hz confirms.
        slider(-1500f..1500f).performSemanticsAction(SemanticsActions.SetProgress) { it(600f) }
        assertEquals(600f, psm.equalizerLevels[0])
        click("Сохранить")
        assertEquals(600f, AudioPreferences.level(60))
        assertTrue(shown("Настройки эквалайзера сохранены"))
        // A new service creates a new audio session, and the saved band level is applied to it
        // again.
        restartService()
        assertEquals(600f, psm.equalizerLevels[0])
    }

    @Test fun pitchNeedsMaxPlusEffectsPersistAndARefusedEffectShowsItsError() {
        playFromHome(0); pause()
        tap("Звук")
        click("Тон и эффекты")
        compose.waitUntil(10_000) { shown("Подробнее") }
        // Without Max+, the pitch slider and Nightcore are disabled while Slowed & Reverb stays
        // enabled.
        slider(-12f..12f).assertIsNotEnabled()
        compose.onNodeWithText("Nightcore").assertIsNotEnabled()
        compose.onNodeWithText("Slowed & Reverb").assertIsEnabled()
        AccountRepository.maxPlus = true // test code only: the stand-in never grants it
        compose.waitUntil(5_000) { !shown("Подробнее") }
        slider(-12f..12f).performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        // 12 semitones raise the pitch one octave, 2^(12/12) = 2, and the same value reaches the
        // preferences and the player.
        assertEquals(2f, psm.playbackPitch)
        assertEquals(2f, AudioPreferences.pitch())
        assertEquals(2f, player.playbackParameters.pitch)

        // Rotation stores spatial mode 16 with a 4 s period and turns reverb on alongside it.
        click("Вращение")
        assertEquals(16, AudioPreferences.spatial())
        assertEquals(4f, SpatialAudio.periodSeconds)
        assertTrue(psm.reverbOn && AudioPreferences.reverb())
        val reverbSwitch = compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))
        reverbSwitch.performClick()
        assertFalse(AudioPreferences.reverb())
        // The next start restores spatial sound with reverb still off.
        psm.restoreAudioPreferences()
        assertFalse(psm.reverbOn || AudioPreferences.reverb())
        // The device now refuses the reverb it made when spatial sound turned it on.
        val effects = psm.javaClass.getDeclaredField("equalizer").apply { isAccessible = true }.get(psm)
        val reverb = effects.javaClass.getDeclaredField("reverb").apply { isAccessible = true }.get(effects) as PresetReverb
        Shadow.extract<ShadowAudioEffect>(reverb).setErrorCode(AudioEffect.ERROR_INVALID_OPERATION)
        // Switching reverb on now fails; the error is shown and reverbOn stays false.
        reverbSwitch.performClick()
        compose.waitUntil(5_000) { shown("Устройство не поддерживает реверберацию") }
        assertFalse(psm.reverbOn)
    }

    @Test fun listeningTimeIsRecordedPerTrackAndDay() {
        val first = playFromHome(0)
        val start = SystemClock.elapsedRealtime()
        // The looper clock must move on at least 500 ms while playing for any time to be recorded.
        pump { SystemClock.elapsedRealtime() - start >= 500 }
        pause()
        // The period from six days ago takes in seven days including today, so today's listening
        // must be counted in it.
        val week = ListeningStats.period(LocalDate.now().minusDays(6))
        assertTrue(week.any { it.trackId == first.id && it.milliseconds > 0 })
    }

    @Test fun restartRestoresTrackQueueAndPositionPaused() {
        playFromHome(1); pause()
        psm.seekToTime(2500)
        val track = psm.currentTrack!!
        val queue = psm.queue.map { it.id }
        // The process is rebuilt in order: the activity and service close, the player's memory is
        // wiped, and then the app launches again.
        closeApp()
        newProcess()
        launch()
        assertEquals(track.id, psm.currentTrack?.id)
        assertEquals(queue, psm.queue.map { it.id })
        // The saved track, queue and 2500 ms position come back, with the player ready but not
        // playing.
        pump { player.playbackState == Player.STATE_READY }
        assertFalse(player.playWhenReady)
        assertEquals(2500L, player.currentPosition)
        compose.waitUntil(10_000) { shown(track.title) }
        miniPlayer(track).assertExists()
    }

    @Test fun miniPlayerPresetChangesTheLookAndPersists() {
        val first = playFromHome(0); pause()
        tap("Свернуть плеер")
        // The standard mini player is 76 dp tall, and the capsule preset makes it 68 dp.
        miniPlayer(first).assertHeightIsEqualTo(76.dp)
        tap("Профиль")
        tap("Настройки")
        compose.waitUntil(10_000) { shown("Настройки") }
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Оформление"))
        click("Оформление")
        click("Фон плеера")
        click("Капсула")
        assertEquals(MiniPlayerPreset.CAPSULE, psm.miniPlayerPreset)
        miniPlayer(first).assertHeightIsEqualTo(68.dp)
        // Setting STANDARD in memory and then reloading AppPreferences brings back CAPSULE, which
        // shows the choice was saved to storage.
        psm.miniPlayerPreset = MiniPlayerPreset.STANDARD
        forgetPrefs(AppPreferences)
        AppPreferences.init(ApplicationProvider.getApplicationContext())
        assertEquals(MiniPlayerPreset.CAPSULE, psm.miniPlayerPreset)
    }
}
