/*
 * Bridges Media3 player callbacks into the shared PlayerStateManager state. When playback starts
 * or stops, it starts or stops the listening clock and progress tracking. A pending history entry
 * is recorded only once playback actually begins, and pausing collects listened time and saves the
 * session. Combined state events recompute the buffering flag and log a diagnostic line. Errors
 * clear the playback flags and set a user-facing message, and reaching the end advances to the
 * next track.
 */
package com.fentevel.app.core.media

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import com.fentevel.app.core.data.LibraryRepository

internal class AttachPlayerListener : Player.Listener {
        override fun onAudioSessionIdChanged(audioSessionId: Int) {
            PlayerStateManager.attachAudioEffects(audioSessionId)
        }

        override fun onIsPlayingChanged(playing: Boolean) {
            if (playing) {
                // The pending entry is recorded when playback really starts and is then cleared,
                // so later resumes do not record it again.
                PlayerStateManager.pendingResumeHistory?.let(LibraryRepository::recordPlayed)
                PlayerStateManager.pendingResumeHistory = null
                PlayerStateManager.listeningClock.start(SystemClock.elapsedRealtime())
            } else {
                // On any stop, listened time is collected and the session saved before the
                // isPlaying flag and progress tracking change below.
                PlayerStateManager.collectListeningTime(true)
                PlayerStateManager.saveSession()
            }
            PlayerStateManager.isPlaying = playing
            if (playing) PlayerStateManager.startProgressTracking() else PlayerStateManager.stopProgressTracking()
        }

        override fun onEvents(changedPlayer: Player, events: Player.Events) {
            if (events.containsAny(
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_PLAYBACK_SUPPRESSION_REASON_CHANGED,
                    Player.EVENT_IS_PLAYING_CHANGED
                )
            ) {
                // Buffering counts only when the player is in STATE_BUFFERING and also wants to
                // play, so a paused player that is buffering is not shown as loading.
                PlayerStateManager.isBuffering =
                    changedPlayer.playbackState == Player.STATE_BUFFERING && changedPlayer.playWhenReady
                PlaybackDiagnostics.record(
                    "state=${changedPlayer.playbackState} wantPlay=${changedPlayer.playWhenReady} playing=${changedPlayer.isPlaying} " +
                        "suppression=${changedPlayer.playbackSuppressionReason} positionMs=${changedPlayer.currentPosition} " +
                        "bufferedMs=${changedPlayer.totalBufferedDuration}"
                )
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // HTTP status from the first InvalidResponseCodeException in the cause chain, if any
            val http = generateSequence(error.cause) { it.cause }
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                .firstOrNull()
            PlaybackDiagnostics.record("error=${error.errorCodeName} http=${http?.responseCode ?: "none"}")
            PlayerStateManager.isBuffering = false
            PlayerStateManager.playbackError = "Не удалось воспроизвести трек: ${error.errorCodeName}"
            PlayerStateManager.isPlaying = false
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // A track reaching its natural end moves the queue on through nextTrack.
            if (playbackState == Player.STATE_ENDED) PlayerStateManager.nextTrack()
        }
    }
