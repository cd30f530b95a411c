/*
 * Holds the app's observable playback state as one Compose-backed singleton and drives an attached
 * ExoPlayer from it. At startup, restoreSession fills the track, queue, position and wave fields
 * from the saved snapshot, and attachPlayer then binds a player, applies speed, pitch, volume and
 * equalizer effects, and loads the restored track paused. playTrack is the hub of the object: it
 * updates history, queue, progress and listening time, picks a stream URL, hands a MediaItem to
 * the player, saves the session and launches a lyrics fetch. In wave mode, startWave, nextTrack
 * and prefetchWaveTracks pull batches from the backend, and waveGeneration marks older fetches
 * stale so their results are dropped. All coroutines run on the main dispatcher, so state changes
 * from them stay on the main thread.
 */
package com.fentevel.app.core.media

import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.data.AudioPreferences
import com.fentevel.app.core.data.LibraryRepository
import com.fentevel.app.core.data.ListeningClock
import com.fentevel.app.core.data.ListeningStats
import com.fentevel.app.core.data.OfflineDownloads
import com.fentevel.app.core.data.PlaybackSession
import com.fentevel.app.core.data.PlaybackSnapshot
import com.fentevel.app.core.model.DEFAULT_WAVE_MODES
import com.fentevel.app.core.model.Track
import com.fentevel.app.core.model.WaveMode
import com.fentevel.app.core.network.BackendCatalog
import com.fentevel.app.core.network.PublicDiagnostics
import com.fentevel.app.core.network.FentevelApiClient
import com.fentevel.app.features.miniplayer.MiniPlayerPreset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object PlayerStateManager {
    val soundEffects = listOf(
        "Обычный" to Triple(1f, 1f, false),
        "Slowed & Reverb" to Triple(0.85f, 0.85f, true),
        "Nightcore" to Triple(1.25f, 1.25f, false),
        "Reverb" to Triple(1f, 1f, true),
        "Быстрее, тон тот же" to Triple(1.2f, 1f, false)
    )
    /**
     * The entries are labels that also appear as keys in soundEffects.
     */
    val plusEffects = setOf("Nightcore", "Быстрее, тон тот же")

    /**
     * Measured on the SystemClock.elapsedRealtime clock, not wall time, so a remaining time must
     * be computed against elapsedRealtime; null means no timer is set.
     */
    var sleepTimerEndsAt: Long? by mutableStateOf(null)
        internal set
    private var sleepJob: Job? = null

    /** Таймер сна на [minutes] минут (1..180); null — отключить таймер. */
    fun setSleepTimer(minutes: Int?) {
        // Any earlier timer is cancelled first, so calling this again restarts the countdown
        // rather than stacking a second pause.
        sleepJob?.cancel()
        sleepTimerEndsAt = null
        if (minutes == null) return
        // Values outside 1..180 throw IllegalArgumentException after the old timer is already
        // cleared.
        require(minutes in 1..180)
        // Example: 30 minutes gives an end 1_800_000 ms after the current elapsedRealtime, and the
        // job below waits the same span.
        sleepTimerEndsAt = SystemClock.elapsedRealtime() + minutes * 60_000L
        sleepJob = scope.launch {
            delay(minutes * 60_000L)
            exoPlayer?.pause()
            sleepTimerEndsAt = null
        }
    }

    /** Станция текущей волны; по умолчанию — персональная. */
    internal var waveStation: String = "user:onyourwave"
    /**
     * True only when waveStation is the personal station; startWave sets it and restoreSession
     * reloads it from the snapshot.
     */
    var isPersonalWave by mutableStateOf(true)
        private set
    val currentTrackFromPersonalWave: Boolean
        get() = currentTrackFromWave && isPersonalWave

    /** Волна по треку: доступна только для треков с числовым id каталога Яндекса. */
    fun startTrackWave(track: Track) {
        // The id comes from yandexId, or else from the track id without its "ym_" prefix. Example:
        // an empty yandexId and id "ym_12345" give station "track:12345". An id that is blank or
        // contains non-digits sets playbackError instead.
        val id = track.yandexId.ifEmpty { track.id.removePrefix("ym_") }
        if (id.isNotBlank() && id.all { it.isDigit() }) {
            startWave(station = "track:$id")
            return
        }
        playbackError = "Волна по треку доступна для треков каталога Яндекса"
    }

    /**
     * Set by restoreSession and read and cleared once by attachPlayer, so only the first load
     * after a restore starts paused.
     */
    private var restoringSession = false

    private var sessionInitialized = false

    /**
     * Единожды на старте процесса восстанавливает сохраненную сессию:
     * трек, очередь, позицию и волну. Трек потом ставится в плеер
     * на паузе на сохраненной позиции.
     */
    fun restoreSession() {
        // Runs once per process, because this object lives as long as the process. The flag is set
        // before the snapshot check, so a missing snapshot still ends further attempts.
        if (sessionInitialized) return
        sessionInitialized = true
        // Всегда восстанавливаем плеер "с паузы" — не авто-запускаем
        // трек, если приложение было убито при воспроизведении.
        val snapshot = PlaybackSession.load() ?: return
        // If something is already playing, the snapshot is ignored, and because of the flag above
        // it is never applied later.
        if (currentTrack != null) return
        // Lyrics are dropped here and fetched again when playTrack runs from attachPlayer.
        currentTrack = snapshot.track.copy(lyrics = emptyList())
        queue.clear()
        queue.addAll(snapshot.queue)
        // Гарантируем, что восстановленный трек находится в очереди.
        if (queue.none { it.id == snapshot.track.id }) {
            // Keeps nextTrack and previousTrack able to find the current position by id.
            queue.add(0, snapshot.track)
        }
        elapsedMs = snapshot.positionMs
        // Example: position 30_000 on a 200_000 ms track gives 0.15. A zero duration is raised to
        // 1, so the result clamps to 1f instead of dividing by zero.
        progress = (elapsedMs.toFloat() / snapshot.track.durationMs.coerceAtLeast(1)).coerceIn(0f, 1f)
        isWaveMode = snapshot.wave
        currentTrackFromWave = snapshot.wave
        isPersonalWave = snapshot.personalWave
        // The stored station is accepted only if it has the form kind:token with kind user, artist
        // or track; otherwise the personal station is used.
        waveStation = snapshot.station.takeIf { it.matches(Regex("(user|artist|track):[A-Za-z0-9_]+")) } ?: "user:onyourwave"
        // An unknown stored mode id falls back to the first default mode.
        currentWaveMode = DEFAULT_WAVE_MODES.firstOrNull { it.id == snapshot.modeId } ?: DEFAULT_WAVE_MODES.first()
        restoringSession = true
    }

    /**
     * Does nothing without a current track. The queue is copied with toList, so the snapshot does
     * not follow later queue edits.
     */
    internal fun saveSession() {
        val track = currentTrack ?: return
        PlaybackSession.save(
            PlaybackSnapshot(
                track,
                queue.toList(),
                elapsedMs,
                currentTrackFromWave,
                isPersonalWave,
                waveStation,
                currentWaveMode.id
            )
        )
    }

    var isBuffering by mutableStateOf(false)
        internal set
    var isPlaying by mutableStateOf(false)
    var currentTrack by mutableStateOf<Track?>(null)
    /**
     * Cleared by playTrack, startWave and successful equalizer changes; set by failed wave
     * fetches, missing streams and unsupported track waves.
     */
    var playbackError by mutableStateOf<String?>(null)
    /** Пока загружается текст — нейтральное состояние, а не "нет текста". */
    var isLoadingLyrics by mutableStateOf(false)
    /** Текст НЕ получилось загрузить (не путать с "у трека нет lrc"). */
    var lyricsError by mutableStateOf<String?>(null)

    // Эквалайзер
    var equalizerBands by mutableStateOf<List<Pair<Int, IntRange>>>(emptyList())
        private set
    val equalizerLevels = mutableStateMapOf<Int, Float>()
    var audioEffectError by mutableStateOf<String?>(null)
        private set
    /**
     * Created per audio session in attachAudioEffects and released in detachPlayer. While it is
     * null, effect setters only update state.
     */
    private var equalizer: EqualizerController? = null
    var playbackSpeed by mutableFloatStateOf(1f)
        private set
    var playbackPitch by mutableFloatStateOf(1f)
        private set
    var reverbOn by mutableStateOf(false)
        private set
    /** Усиление басов, 0..1000. */
    var bassStrength by mutableStateOf(0)
        private set

    /**
     * Example: 1500 is stored as 1000 and -5 as 0. Every clamped value fits in a Short.
     */
    fun changeBassBoost(strength: Int) {
        bassStrength = strength.coerceIn(0, 1000)
        equalizer?.setBassStrength(bassStrength.toShort())
    }
    /** 0 — выкл; 8 — спокойное движение; 16 — заметное вращение. */
    var spatialMode by mutableStateOf(0)
        private set

    fun changeSpatial(mode: Int) {
        // Any mode other than 8 or 16 means off. Mode 16 gives a 4-second period and mode 8 an
        // 8-second one. Turning spatial on also switches reverb on, and changeReverb saves that
        // choice.
        spatialMode = when (mode) { 8, 16 -> mode; else -> 0 }
        SpatialAudio.periodSeconds = when (spatialMode) { 8 -> 8f; 16 -> 4f; else -> 0f }
        AudioPreferences.spatial(spatialMode)
        if (spatialMode != 0) changeReverb(true)
    }

    /** Восстанавливает сохраненные пространственный режим, питч,
     * реверберацию и скорость. */
    fun restoreAudioPreferences() {
        // changeSpatial may turn reverb on and save that, so the stored value is read first and
        // put back below; attachAudioEffects applies it.
        val reverb = AudioPreferences.reverb()
        changeSpatial(AudioPreferences.spatial())
        // Pitch is assigned here without clamping, and it reaches the player through the
        // applyPlaybackParameters call inside changeSpeed.
        playbackPitch = AudioPreferences.pitch()
        changeReverb(reverb)
        changeSpeed(AudioPreferences.speed())
    }

    fun changeSpeed(speed: Float) {
        // Non-finite input keeps the previous speed. coerceIn would let NaN through unchanged.
        // Example: 3f is stored as 2f.
        if (speed.isInfinite() || speed.isNaN()) return
        playbackSpeed = speed.coerceIn(0.5f, 2f)
        applyPlaybackParameters()
        AudioPreferences.speed(playbackSpeed)
    }

    fun changePitch(pitch: Float) {
        if (pitch.isInfinite() || pitch.isNaN()) return
        playbackPitch = pitch.coerceIn(0.5f, 2f)
        applyPlaybackParameters()
        AudioPreferences.pitch(playbackPitch)
    }

    private fun applyPlaybackParameters() {
        // Without a player the values are only stored; attachPlayer pushes them once a player
        // exists.
        exoPlayer?.playbackParameters = PlaybackParameters(playbackSpeed, playbackPitch)
    }

    fun changeReverb(on: Boolean) {
        // With no equalizer the change counts as applied, so the choice is kept and
        // attachAudioEffects turns it on later. A device that rejects reverb leaves reverbOn false
        // and reports an error.
        val applied = equalizer?.setReverb(on) ?: true
        reverbOn = on && applied
        audioEffectError = if (on && !applied) "Устройство не поддерживает реверберацию" else null
        AudioPreferences.reverb(reverbOn)
    }

    /**
     * Pitch is clamped and saved first so that the single applyPlaybackParameters call inside
     * changeSpeed sends the new speed and pitch together.
     */
    fun applySoundEffect(speed: Float, pitch: Float, reverb: Boolean) {
        playbackPitch = pitch.coerceIn(0.5f, 2f)
        AudioPreferences.pitch(playbackPitch)
        changeSpeed(speed)
        changeReverb(reverb)
    }

    fun saveEqualizer() {
        // Levels are saved against each band's frequency rather than its index, and
        // attachAudioEffects reads them back the same way. A band with no recorded level is saved
        // as 0.
        AudioPreferences.save(equalizerBands.mapIndexed { index, band ->
            band.first to (equalizerLevels[index] ?: 0f)
        })
    }

    /** Применяет пресет эквалайзера по частотам полос; неизвестный
     * пресет выставляет все полосы в ноль. */
    fun equalizerPreset(preset: String) {
        // Each band is matched by its frequency. With "bass", a 60 Hz band gets 400, a 900 Hz band
        // 100 and higher bands 0. With "voice", a 3000 Hz band gets 250 and a 14000 Hz band -100.
        // setEqualizerBand then clamps each value to the band's range.
        equalizerBands.forEachIndexed { index, (hz, _) ->
            val levelMb = when (preset) {
                "bass" -> when {
                    hz <= 250 -> 400f
                    hz <= 1000 -> 100f
                    else -> 0f
                }
                "treble" -> when {
                    hz >= 4000 -> 350f
                    hz >= 1500 -> 150f
                    else -> 0f
                }
                "voice" -> when {
                    hz in 400..4000 -> 250f
                    else -> -100f
                }
                else -> 0f  // flat
            }
            setEqualizerBand(index, levelMb)
        }
    }

    // Громкость
    var volume by mutableFloatStateOf(1f)
    var isMuted by mutableStateOf(false)
    private var volumeBeforeMute = 1f

    /**
     * Example: while muted, changeVolume(0.5f) unmutes and plays at 0.5. changeVolume(0f) keeps
     * the mute flag and sends 0 either way.
     */
    fun changeVolume(vol: Float) {
        volume = vol.coerceIn(0f, 1f)
        if (volume > 0f) isMuted = false
        exoPlayer?.volume = if (isMuted) 0f else volume
    }

    /**
     * Unmuting restores the volume from before muting, or full volume if that was 0.
     */
    fun toggleMute() {
        if (isMuted) {
            isMuted = false
            changeVolume(if (volumeBeforeMute > 0f) volumeBeforeMute else 1f)
        } else {
            volumeBeforeMute = volume
            isMuted = true
            exoPlayer?.volume = 0f
        }
    }

    var progress by mutableFloatStateOf(0f)
    var elapsedMs by mutableStateOf(0L)

    var miniPlayerPreset by mutableStateOf(MiniPlayerPreset.STANDARD)
    var isShuffle by mutableStateOf(false)
    var isRepeat by mutableStateOf(false)
    var isFullscreenPlayerVisible by mutableStateOf(false)
    var isQueueVisible by mutableStateOf(false)
    var isLyricsVisible by mutableStateOf(false)
    /** true, если текущий трек запущен из волны. */
    var currentTrackFromWave by mutableStateOf(false)
        private set
    var isWaveMode by mutableStateOf(false)
    var currentWaveMode by mutableStateOf(DEFAULT_WAVE_MODES[0])
    var isFetchingMoreWave by mutableStateOf(false)
    var isUserSeeking by mutableStateOf(false)
    /**
     * Track ids serve as identity for finding the current position, for deduplication in enqueue
     * and playTrack, and for removal.
     */
    val queue = mutableStateListOf<Track>()

    /**
     * Numeric ids of tracks played since the last startWave. prefetchWaveTracks sends the latest
     * 30 as history.
     */
    private val playedWaveTrackIds = mutableSetOf<String>()
    private const val MAX_HISTORY = 50
    /**
     * Tracks that were left behind, used by previousTrack; once it holds more than MAX_HISTORY
     * entries, playTrack drops the oldest.
     */
    private val playbackHistory = ArrayDeque<Track>()
    internal val listeningClock = ListeningClock()
    /**
     * Holds an elapsedRealtime timestamp, not wall time.
     */
    internal var lastStatisticsSave = 0L

    /** Учитывает прослушанное время текущего трека и сохраняет его позицию. */
    internal fun collectListeningTime(stop: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        // The elapsed time returned by the clock is credited to whichever track is current now, so
        // callers must collect before changing currentTrack.
        val delta = listeningClock.collect(now, stop)
        currentTrack?.let { ListeningStats.record(it, delta) }
        lastStatisticsSave = now
        currentTrack?.let { PlaybackSession.position(it.id, elapsedMs) }
    }

    /**
     * SupervisorJob keeps one failed child, such as a feedback request, from cancelling the
     * others. The Main dispatcher keeps Compose state writes on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var progressJob: Job? = null
    private var lyricsJob: Job? = null
    private var wavePrefetchJob: Job? = null
    internal var exoPlayer: ExoPlayer? = null
    internal var pendingResumeHistory: Track? = null
    private var trackStartTime = 0L

    /**
     * Incremented whenever pending wave fetches become stale: in startWave, switchWaveMode,
     * nextTrack's refill and non-wave playTrack. A fetch records the value when it starts and
     * discards its result if the value has changed.
     */
    internal var waveGeneration = 0L

    fun setEqualizerBand(index: Int, value: Float) {
        // An index outside the known bands is ignored. Example: with range -1500..1500, a value of
        // 2000 is applied as 1500.
        val range = equalizerBands.getOrNull(index)?.second ?: return
        val clamped = value.coerceIn(range.first.toFloat(), range.last.toFloat())
        // A throwing setBandLevel leaves the stored level unchanged and sets an error. With no
        // equalizer the call does not throw, so the level is still recorded.
        runCatching {
            equalizer?.setBandLevel(index.toShort(), clamped.toInt().toShort())
        }.onSuccess {
            equalizerLevels[index] = clamped
            audioEffectError = null
        }.onFailure {
            audioEffectError = "Не удалось применить аудиоэффект"
        }
    }

    internal fun attachAudioEffects(sessionId: Int) {
        // The previous session's equalizer is released before a new one is bound to this audio
        // session.
        equalizer?.release()
        equalizer = EqualizerController(sessionId)
        equalizerBands = runCatching { equalizer?.getBands().orEmpty() }.getOrElse {
            audioEffectError = "Устройство не поддерживает эквалайзер"
            equalizer?.release()
            equalizer = null
            emptyList()
        }
        // Saved levels are looked up by band frequency, so they carry over even if band order
        // differs between sessions.
        equalizerLevels.clear()
        equalizerBands.forEachIndexed { index, _ ->
            setEqualizerBand(index, AudioPreferences.level(equalizerBands[index].first))
        }
        // Reverb and bass chosen while no equalizer existed are applied here to the new session.
        if (reverbOn) changeReverb(true)
        if (bassStrength > 0) changeBassBoost(bassStrength)
    }

    fun attachPlayer(player: ExoPlayer) {
        exoPlayer = player
        // Питч/speed живут на уровне менеджера, плеер только получает текущие.
        applyPlaybackParameters()
        player.volume = if (isMuted) 0f else volume
        attachAudioEffects(player.audioSessionId)
        player.addListener(AttachPlayerListener())
        currentTrack?.let { track ->
            if (player.mediaItemCount == 0) {
                val startPosition = elapsedMs
                // Если трек доехал из прошлой сессии (restoreSession) —
                // ставим на паузу, не запускаем сам.
                val shouldStartPaused = restoringSession
                // The flag is cleared before playTrack, so only this first load uses the restored
                // paused start.
                restoringSession = false
                playTrack(
                    track,
                    fromWave = currentTrackFromWave,
                    addToHistory = false,
                    startPositionMs = startPosition,
                    autoPlay = !shouldStartPaused
                )
            }
        }
    }

    /**
     * Listening time is collected first, while currentTrack and the clock still describe the track
     * being stopped.
     */
    fun detachPlayer() {
        collectListeningTime(stop = true)
        equalizer?.release()
        equalizer = null
        equalizerBands = emptyList()
        stopProgressTracking()
        exoPlayer = null
        isBuffering = false
    }

    internal fun startProgressTracking() {
        progressJob?.cancel()
        // Main.immediate starts the loop without waiting for another dispatch when called on the
        // main thread.
        progressJob = CoroutineScope(Dispatchers.Main.immediate).launch { playerStateManagerStartProgressTracking() }
    }

    internal fun stopProgressTracking() {
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * Воспроизвести / поставить на паузу текущий трек. Если плеер простаивает,
     * а у текущего трека есть аудиоадрес — трек запускается заново.
     */
    fun togglePlayPause() {
        // Without a player this does nothing.
        val player = exoPlayer ?: return
        when {
            player.isPlaying -> player.pause()
            // An idle player, such as one after stop or a playback error, cannot resume, so the
            // track is loaded again through playTrack from position 0.
            player.playbackState == Player.STATE_IDLE && currentTrack != null &&
                    !currentTrack?.audioUrl.isNullOrEmpty() -> playTrack(currentTrack!!, currentTrackFromWave)
            else -> player.play()
        }
    }

    fun seekTo(progressFraction: Float) {
        // Progress moves even without a player, so the UI follows the drag.
        progress = progressFraction
        val player = exoPlayer ?: return
        // A non-positive player duration, for example before the media is prepared, falls back to
        // the track's stored duration. Example: 200_000 ms at 0.25 seeks to 50_000.
        val dur = if (player.duration > 0) player.duration else (currentTrack?.durationMs ?: 0L)
        if (dur > 0) {
            val newMs = (dur * progressFraction).toLong()
            player.seekTo(newMs)
            elapsedMs = newMs
            saveSession()
        }
    }

    fun seekToTime(targetMs: Long) {
        val player = exoPlayer ?: return
        val dur = if (player.duration > 0) player.duration else (currentTrack?.durationMs ?: 0L)
        // Example: a target of 250_000 on a 200_000 ms track is clamped to 200_000. With no known
        // duration, the target is passed on as is.
        val clamped = if (dur > 0) targetMs.coerceIn(0L, dur) else targetMs
        player.seekTo(clamped)
        elapsedMs = clamped
        if (dur > 0) progress = (clamped.toFloat() / dur.toFloat()).coerceIn(0f, 1f)
        saveSession()
    }

    /**
     * Playback stays in wave mode if it was already in it.
     */
    fun playQueueIndex(index: Int) {
        val track = queue.getOrNull(index) ?: return
        playTrack(track, fromWave = isWaveMode)
    }

    /** Удаляет элемент [index] из очереди. Текущий играющий трек удалить
     *  нельзя. */
    fun removeFromQueue(index: Int) {
        val track = queue.getOrNull(index) ?: return
        // The current track is matched by id and is never removed.
        if (track.id == currentTrack?.id) return
        queue.removeAt(index)
        saveSession()
    }

    /** Добавляет трек в конец очереди, если его там еще нет. */
    fun enqueue(track: Track) {
        // Adds nothing once the queue holds 5000 tracks or already has this id.
        if (queue.size < 5000 && queue.none { it.id == track.id }) {
            queue.add(track)
            saveSession()
        }
    }

    /**
     * Следующий трек: в режиме волны пропускает дизлайкнутые и догружает
     * волну, иначе учитывает shuffle и repeat.
     */
    fun nextTrack() {
        if (queue.isEmpty()) return
        // If no id matches, the track is matched by title and artist, ignoring case. If that also
        // fails, currentIndex stays -1, so the search starts at the head.
        var currentIndex = queue.indexOfFirst { it.id == currentTrack?.id }
        if (currentIndex == -1 && currentTrack != null) {
            currentIndex = queue.indexOfFirst {
                it.title.equals(currentTrack!!.title, ignoreCase = true) && it.artist.equals(currentTrack!!.artist, ignoreCase = true)
            }
        }

        val current = currentTrack
        if (isWaveMode && current != null) {
            // Whole seconds of wall time since playTrack started this track.
            val playedSec = ((System.currentTimeMillis() - trackStartTime) / 1000).toInt()
            val yId = current.yandexId.takeIf { it.isNotEmpty() } ?: current.id.removePrefix("ym_")
            if (yId.isNotEmpty()) {
                // Each wave-mode call reports a skip without waiting. Failures are swallowed by
                // runCatching.
                scope.launch {
                    runCatching {
                        BackendCatalog.request(
                            "/api/yandex/wave/feedback",
                            mapOf("station" to waveStation, "type" to "skip", "track" to yId, "played" to playedSec.toString())
                        )
                    }
                }
            }
        }
        if (isWaveMode) {
            // Skips disliked ids after the current position. Example: with size 5 and currentIndex
            // 1, if queue[2] is disliked the result is 3. When nothing is left, queue.size acts as
            // the "none" marker.
            val nextIndex = (currentIndex + 1 until queue.size).firstOrNull { !AppPreferences.dislikedIds.contains(queue[it].id) } ?: queue.size
            if (nextIndex < queue.size) {
                playTrack(queue[nextIndex], fromWave = true)
            } else {
                // Nothing playable is left: fetch a batch and start its first track. A new
                // generation frees the flag that a cancelled fetch may still hold.
                wavePrefetchJob?.cancel()
                waveGeneration++
                isFetchingMoreWave = false
                wavePrefetchJob = scope.launch { prefetchWaveTracks(true) }
            }
            // Fetches more ahead of time when at most four entries remain from the current one.
            // Example: size 10 and currentIndex 6 give 4.
            if (nextIndex < queue.size && queue.size - currentIndex <= 4 && !isFetchingMoreWave) {
                wavePrefetchJob = scope.launch { prefetchWaveTracks(false) }
            }
            return
        }

        val nextIndex = when {
            // Draws again until the pick differs from the current index.
            isShuffle && queue.size > 1 -> {
                var r = (queue.indices).random()
                while (r == currentIndex && queue.size > 1) r = (queue.indices).random()
                r
            }
            currentIndex in 0 until queue.size - 1 -> currentIndex + 1
            // At the last track, repeat wraps to index 0; otherwise playback pauses and the queue
            // ends.
            isRepeat -> 0
            else -> {
                exoPlayer?.pause()
                return
            }
        }
        if (nextIndex in queue.indices) playTrack(queue[nextIndex])
    }

    fun previousTrack() {
        // After more than three seconds of play, "previous" restarts the current track.
        if (elapsedMs > 3000) {
            seekToTime(0L)
            return
        }
        // History entries equal to the current track are discarded until a different one turns up.
        // Playing with addToHistory false keeps this step from pushing the current track back.
        while (playbackHistory.isNotEmpty()) {
            val prev = playbackHistory.removeLast()
            if (prev.id != currentTrack?.id) {
                playTrack(prev, fromWave = isWaveMode, addToHistory = false)
                return
            }
        }
        if (queue.isNotEmpty()) {
            val currentIndex = queue.indexOfFirst { it.id == currentTrack?.id }
            // With no history, the previous queue entry plays. At index 0, or when the current
            // track is not found, the first entry plays.
            val prevIndex = if (currentIndex <= 0) 0 else currentIndex - 1
            playTrack(queue[prevIndex], fromWave = isWaveMode, addToHistory = false)
        }
    }

    /**
     * Воспроизводит [track].
     *  - Если передан непустой [newQueue], очередь заменяется полностью.
     *  - Иначе трек добавляется в текущую очередь, если отсутствует.
     */
    fun playTrack(track: Track, fromWave: Boolean = false, newQueue: List<Track>? = null, addToHistory: Boolean = true, startPositionMs: Long = 0L, autoPlay: Boolean = true) {
        // Leaving the wave stops its pending fetch and makes any running one stale.
        if (!fromWave) {
            isFetchingMoreWave = false
            waveGeneration++
            isWaveMode = false
            wavePrefetchJob?.cancel()
        }
        val outgoingTrack = currentTrack
        // A track is pushed to history only when a different one replaces it, so replaying the
        // same id leaves history unchanged.
        if (addToHistory && outgoingTrack != null && outgoingTrack.id != track.id) {
            playbackHistory.addLast(outgoingTrack)
            if (playbackHistory.size > MAX_HISTORY) playbackHistory.removeFirst()
        }
        // Credits listening time to the outgoing track before currentTrack changes.
        collectListeningTime(stop = true)
        currentTrackFromWave = fromWave
        currentTrack = track.copy(lyrics = emptyList()) // текст загружается заново ниже
        playbackError = null
        // При восстановлении "с паузы" не пишем в недавние —
        // это не действие пользователя.
        pendingResumeHistory = if (autoPlay) null else track
        // Paused restores are kept out of the played list.
        if (autoPlay) LibraryRepository.recordPlayed(track)
        isPlaying = false
        progress = 0f
        elapsedMs = startPositionMs.coerceAtLeast(0L)
        // Example: a start of 60_000 on a 240_000 ms track gives 0.25. A zero duration is raised
        // to 1.
        progress = (elapsedMs.toFloat() / track.durationMs.coerceAtLeast(1).toFloat()).coerceIn(0f, 1f)
        trackStartTime = System.currentTimeMillis()
        
        // A non-empty newQueue replaces the queue. Otherwise the track is appended only if its id
        // is missing.
        if (newQueue != null && newQueue.isNotEmpty()) {
            queue.clear()
            queue.addAll(newQueue)
        } else if (queue.none { it.id == track.id }) {
            queue.add(track)
        }
        
        val yId = track.yandexId.takeIf { it.isNotEmpty() } ?: track.id.removePrefix("ym_")
        // Only numeric ids are recorded, matching the filter prefetchWaveTracks applies.
        if (yId.isNotEmpty() && yId.all { it.isDigit() }) playedWaveTrackIds.add(yId)
        if (autoPlay && isWaveMode && yId.isNotEmpty()) {
            scope.launch {
                runCatching {
                    BackendCatalog.request(
                        "/api/yandex/wave/feedback",
                        mapOf("station" to waveStation, "type" to "trackStarted", "track" to yId)
                    )
                }
            }
            // Догружаем волну, когда до конца очереди осталось немного.
            val currentIndex = queue.indexOfFirst { it.id == track.id }
            // Same four-entry rule as nextTrack, counted from this track's queue position.
            if (queue.size - currentIndex <= 4) {
                wavePrefetchJob = scope.launch { prefetchWaveTracks(false) }
            }
        }

        // Сначала скачанный файл, затем адрес трека, затем поток бэкенда
        // по числовому id Яндекса.
        val offline = OfflineDownloads.playable(track)
        // A "file:" audioUrl is used only through the offline download. Example: an empty audioUrl
        // and yandexId "12345" give hostUrl plus "/api/yandex/stream/12345".
        val streamUrl = offline?.audioUrl ?: when {
            track.audioUrl.isNotEmpty() && !track.audioUrl.startsWith("file:") -> FentevelApiClient.normalizeUrl(track.audioUrl)
            yId.isNotEmpty() && yId.all { it.isDigit() } -> "${FentevelApiClient.hostUrl}/api/yandex/stream/$yId"
            else -> ""
        }
        if (streamUrl.isNotEmpty()) {
            exoPlayer?.let { player ->
                val mediaItemBuilder = MediaItem.Builder()
                    .setUri(streamUrl)
                    .setMediaId(track.id)
                
                // Streams on the backend's SoundCloud path are marked as HLS, so ExoPlayer does
                // not infer the format from the URL.
                if (streamUrl.contains("/api/soundcloud/stream/")) {
                    mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
                }

                val metadata = MediaMetadata.Builder()
                    .setTitle(track.title)
                    .setArtist(track.artist)
                    .setArtworkUri(Uri.parse(track.coverUrl))
                    .build()

                val mediaItem = mediaItemBuilder
                    .setMediaMetadata(metadata)
                    .build()
                // Without an attached player only the state above changes; attachPlayer later
                // loads currentTrack from elapsedMs.
                player.setMediaItem(mediaItem, startPositionMs.coerceAtLeast(0L))
                player.prepare()
                // false leaves the track prepared but paused at the start position.
                player.playWhenReady = autoPlay
            }
        }
        // Saved after the queue and position are updated, so the snapshot matches the new track.
        saveSession()
        if (streamUrl.isEmpty()) {
            // The previous track's audio must not keep playing under the new track's error.
            exoPlayer?.stop()
            playbackError = "Для этого трека источник не вернул аудиопоток"
        }

        // The previous lyrics job is cancelled, and fetchLyrics's id check keeps late lyrics off a
        // different track.
        lyricsJob?.cancel()
        lyricsJob = scope.launch { fetchLyrics(track) }
    }

    /** Запускает бесконечную волну (очередь пополняется по порогу
     *  [prefetchWaveTracks]). [initialTracks] опционален. */
    fun startWave(initialTracks: List<Track> = emptyList(), mode: WaveMode = currentWaveMode, station: String = "user:onyourwave") {
        // Cancels the old fetch and bumps the generation before anything else, so no earlier wave
        // result can land in the new queue.
        wavePrefetchJob?.cancel()
        waveGeneration++
        isFetchingMoreWave = false
        isWaveMode = true
        playbackError = null
        currentWaveMode = mode
        waveStation = station
        isPersonalWave = station == "user:onyourwave"
        playedWaveTrackIds.clear()
        queue.clear()
        // With initial tracks, the first one plays at once and the fetch only tops up the queue.
        if (initialTracks.isNotEmpty()) {
            queue.addAll(initialTracks)
            playTrack(initialTracks.first(), fromWave = true)
        }
        // Captured after any playTrack above, which does not bump the generation when playing from
        // the wave.
        val requestGeneration = waveGeneration
        wavePrefetchJob = scope.launch {
            // Без стартовых треков первый полученный трек сразу запускается.
            if (requestGeneration == waveGeneration) playerStateManagerStartWave(requestGeneration, initialTracks)
        }
    }

    /** Изменить настроение уже работающей волны немедленно. */
    fun switchWaveMode(mode: WaveMode) {
        // Stored even outside wave mode, so a later startWave uses it as its default.
        currentWaveMode = mode
        if (!isWaveMode) return
        wavePrefetchJob?.cancel()
        waveGeneration++
        isFetchingMoreWave = false
        // Очередь сбрасывается до текущего трека, а новые треки
        // догружаются уже в выбранном настроении.
        val currentTrackRef = currentTrack
        // Keeps only the current track so that all following tracks come from the new mode.
        queue.clear()
        if (currentTrackRef != null) queue.add(currentTrackRef)
        saveSession()
        wavePrefetchJob = scope.launch { prefetchWaveTracks(false) }
    }

    /** Заменяет очередь списком и запускает трек [startIndex]. */
    fun playPlaylist(tracks: List<Track>, startIndex: Int = 0) {
        if (tracks.isEmpty()) return
        wavePrefetchJob?.cancel()
        isFetchingMoreWave = false
        isWaveMode = false
        queue.clear(); queue.addAll(tracks)
        // Example: startIndex 10 with 3 tracks plays index 2. The track is already in the queue,
        // so playTrack does not append it.
        playTrack(tracks[startIndex.coerceIn(tracks.indices)], fromWave = false)
    }

    /** Загружает следующую порцию волны с бэкенда и добавляет ее в очередь. */
    internal suspend fun prefetchWaveTracks(immediatePlay: Boolean) {
        // Returns early if the wave has ended or another fetch holds the flag.
        if (!isWaveMode || isFetchingMoreWave) return
        val requestGeneration = waveGeneration
        // Generation and mode are captured so the checks after the request can detect a newer wave
        // or mode.
        val mode = currentWaveMode
        isFetchingMoreWave = true
        try {
            val batches = 6
            val history = playedWaveTrackIds.toList().takeLast(30)
            val queueTrackIds = queue.map { it.yandexId.ifEmpty { it.id.removePrefix("ym_") } }
            // Sends the last 30 played ids plus the queue ids, keeping only digits, dropping
            // duplicates and keeping the last 100, joined by commas.
            val queueIds = (history + queueTrackIds).filter { it.all(Char::isDigit) }.distinct().takeLast(100).joinToString(",")
            val query = mapOf(
                "queue" to queueIds,
                "batches" to batches.toString(),
                "station" to waveStation,
                "diversity" to mode.diversity,
                "energy" to mode.energy,
                "mood" to mode.mood
            )
            // Only an ordinary exception on an artist station triggers a retry on the personal
            // station. Cancellation and every other failure are rethrown to the catches below.
            val raw = runCatching { BackendCatalog.request("/api/yandex/wave", query) }.getOrElse { failure ->
                if (failure !is Exception || failure is CancellationException || !waveStation.startsWith("artist:")) throw failure
                // Для волны по артисту при ошибке пробуем персональную волну.
                BackendCatalog.request("/api/yandex/wave", query + ("station" to "user:onyourwave"))
            }
            // Stops here if the job was cancelled while the request ran.
            currentCoroutineContext().ensureActive()
            // Results are dropped if the wave ended, a newer generation began or the mode changed.
            if (!isWaveMode || requestGeneration != waveGeneration || mode != currentWaveMode) return
            val existing = queue.mapTo(HashSet()) { it.id }
            // Tracks already queued or disliked are removed, so only new tracks are added.
            val tracks = BackendCatalog.tracks(raw).filter { it.id !in existing && it.id !in AppPreferences.dislikedIds }
            if (tracks.isEmpty()) {
                playbackError = "Волна пока не вернула новые треки"
                return
            }
            queue.addAll(tracks.filterNot { AppPreferences.dislikedIds.contains(it.id) })
            saveSession()
            // Used by nextTrack's refill: the first new track plays once the queue has been
            // extended.
            if (immediatePlay) playTrack(tracks.first(), fromWave = true)
        } catch (failure: CancellationException) {
            // Rethrown so cancellation still reaches the coroutine, instead of being reported as a
            // wave error below.
            throw failure
        } catch (failure: Exception) {
            // Errors from a stale fetch are not shown.
            if (requestGeneration == waveGeneration) {
                val message = PublicDiagnostics.clean(failure.localizedMessage)
                playbackError = "Волна недоступна: ${message ?: "ошибка соединения"}"
            }
        } finally {
            // Only the current generation resets the flag. A newer generation has already cleared
            // it and may have its own fetch running.
            if (requestGeneration == waveGeneration) isFetchingMoreWave = false
        }
    }
    
    fun setQueue(tracks: List<Track>, startPlaying: Boolean = true) {
        wavePrefetchJob?.cancel(); isFetchingMoreWave = false; isWaveMode = false
        queue.clear()
        queue.addAll(tracks)
        // An empty list, or startPlaying false, only replaces the queue and saves the session.
        if (tracks.isNotEmpty() && startPlaying) playTrack(tracks[0]) else saveSession()
    }
}
