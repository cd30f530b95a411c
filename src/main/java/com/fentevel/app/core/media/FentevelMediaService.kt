/*
 * Runs the app's audio playback as a Media3 session service. onCreate builds, in order, a disk
 * cache shared across the process, an OkHttp client carrying the account interceptor, a data
 * source that picks a direct or cached network route per request path, and an ExoPlayer with
 * custom buffering and an extra audio processor. The player is wrapped in a ForwardingPlayer that
 * hands next and previous to PlayerStateManager and fills in missing durations from its current
 * track. That wrapper backs the session, while PlayerStateManager gets the raw player. onDestroy
 * detaches PlayerStateManager before releasing the player and the session.
 */
package com.fentevel.app.core.media

import android.app.PendingIntent
import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.mp3.Mp3Extractor
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.fentevel.app.R
import com.fentevel.app.core.data.AccountRepository
import java.io.File

/**
 * Needed because many of the Media3 builders and classes used below are marked UnstableApi.
 */
@OptIn(UnstableApi::class)
class FentevelMediaService : MediaSessionService() {

    /**
     * Assigned in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var player: ExoPlayer
    /**
     * Null before onCreate and after onDestroy, so onGetSession and the delayed diagnostic both
     * see null then.
     */
    private var mediaSession: MediaSession? = null

    // Singleton SimpleCache — lives for the process lifetime.
    companion object {
        /**
         * The null check runs inside the synchronized getCache, so only one SimpleCache is ever
         * built for this folder. Media3 rejects a second instance on the same directory.
         */
        @Volatile private var singletonCache: SimpleCache? = null
        /**
         * Nothing here releases the cache, so a recreated service reuses the instance from an
         * earlier onCreate.
         */
        @Synchronized fun getCache(context: Context): SimpleCache {
            return singletonCache ?: run {
                // Lives under the app cache directory, which the system may clear. The evictor's
                // limit is 1,073,741,824 bytes.
                val cacheDir = File(context.cacheDir, "audio_cache")
                // 1 GB LRU cache
                val evictor = LeastRecentlyUsedCacheEvictor(1024L * 1024L * 1024L)
                // StandaloneDatabaseProvider keeps the cache index in a database, so entries
                // survive process restarts.
                SimpleCache(cacheDir, evictor, StandaloneDatabaseProvider(context))
                    .also { singletonCache = it }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Uses applicationContext so the process-wide cache does not hold on to this service
        // instance.
        val cache = getCache(applicationContext)

        // The interceptor applies to every request on both routes. The pool keeps up to 10 idle
        // connections for 5 minutes, and 15 s connect or 30 s read timeouts surface as load
        // errors.
        val okHttpClient = okhttp3.OkHttpClient.Builder()
            .addInterceptor(AccountRepository.interceptor)
            .connectionPool(okhttp3.ConnectionPool(10, 5, java.util.concurrent.TimeUnit.MINUTES))
            .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()

        // Shared by the direct route and as the cache's upstream, so both use the same client and
        // connection pool.
        val okHttpFactory = OkHttpDataSource.Factory(okHttpClient)

        // Cached factory for all content not routed straight to the backend.
        val cacheFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(okHttpFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        // Paths under /api/soundcloud/ bypass the cache and go straight to the backend.
        val routedDataSourceFactory = DataSource.Factory {
            // A new router is created for each DataSource the player asks for, and it picks its
            // delegate anew on every open.
            object : DataSource {
                /**
                 * Set in open and cleared in close. Calling read before open fails checkNotNull
                 * with IllegalStateException.
                 */
                private var delegate: DataSource? = null
                /**
                 * Listeners are stored because the player may add them before open has created the
                 * delegate.
                 */
                private val transferListeners = mutableListOf<TransferListener>()

                override fun addTransferListener(transferListener: TransferListener) {
                    transferListeners.add(transferListener)
                    // Forwards at once if a delegate is already open, and still keeps the listener
                    // for later opens.
                    delegate?.addTransferListener(transferListener)
                }

                override fun open(dataSpec: DataSpec): Long {
                    // A URI with no path becomes empty and takes the cached route. For example,
                    // /api/soundcloud/stream/42 goes direct, while /media/a.mp3 goes through the
                    // cache.
                    val path = dataSpec.uri.path.orEmpty()
                    val next = if (path.startsWith("/api/soundcloud/")) {
                        okHttpFactory.createDataSource()
                    } else {
                        cacheFactory.createDataSource()
                    }
                    // Assigned before open, so that close after a failed open still closes the
                    // delegate.
                    delegate = next
                    // Replays every stored listener onto the new delegate, so transfer events keep
                    // reaching the player.
                    transferListeners.forEach(next::addTransferListener)
                    return next.open(dataSpec)
                }

                override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                    return checkNotNull(delegate).read(buffer, offset, length)
                }

                /**
                 * Null while no delegate is open.
                 */
                override fun getUri() = delegate?.uri

                /**
                 * Returns an empty map while no delegate is open.
                 */
                override fun getResponseHeaders() = delegate?.responseHeaders ?: emptyMap()

                override fun close() {
                    // The finally clears the delegate even if close throws, so the next open
                    // always starts fresh.
                    try {
                        delegate?.close()
                    } finally {
                        delegate = null
                    }
                }
            }
        }

        // MP3 extractor flags, including constant bitrate seeking
        val extractorsFactory = DefaultExtractorsFactory()
            .setMp3ExtractorFlags(Mp3Extractor.FLAG_ENABLE_CONSTANT_BITRATE_SEEKING or Mp3Extractor.FLAG_ENABLE_INDEX_SEEKING)

        // Buffers 30 to 90 s ahead. Playback starts once 2.5 s is buffered, or 5 s after a
        // rebuffer. Time limits win over the byte target, and 10 s behind the position is kept
        // from a keyframe for quick backward seeks.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */          30_000,
                /* maxBufferMs = */          90_000,
                /* bufferForPlaybackMs = */  2_500,
                /* bufferForPlaybackAfterRebufferMs = */ 5_000
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(10_000, /* retainBackBufferFromKeyframe= */ true)
            .build()

        // Overrides buildAudioSink so every rendered audio stream passes through
        // SpatialAudioProcessor. The float-output and playback-params flags are passed through
        // unchanged.
        val renderersFactory = object : DefaultRenderersFactory(applicationContext) {
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean
            ): AudioSink {
                return DefaultAudioSink.Builder(context)
                    .setEnableFloatOutput(enableFloatOutput)
                    .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                    .setAudioProcessors(arrayOf(SpatialAudioProcessor()))
                    .build()
            }
        }

        // DefaultDataSource handles local schemes such as file, asset and content itself, and
        // sends other URIs to the routed factory. With these settings, the player also manages
        // audio focus, pauses when output becomes noisy and holds network wake locks.
        player = ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(this, routedDataSourceFactory),
                    extractorsFactory
                )
            )
            .setLoadControl(loadControl)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                /* handleAudioFocus= */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        // Null if the package has no launch activity, in which case no session activity is set.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val sessionActivityPendingIntent = packageManager?.getLaunchIntentForPackage(packageName)?.let { sessionIntent ->
            PendingIntent.getActivity(
                this, 0, sessionIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        }

        val forwardingPlayer = object : ForwardingPlayer(player) {
            // Adds the skip and seek commands even when ExoPlayer's own playlist would not offer
            // them, so controllers show those buttons.
            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands().buildUpon()
                    .add(Player.COMMAND_SEEK_TO_NEXT)
                    .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                    .build()

            // Checks the overridden command set. Otherwise the call would go to the wrapped
            // player, which lacks the added commands.
            override fun isCommandAvailable(command: Int): Boolean =
                availableCommands.contains(command)

            // Skipping goes through PlayerStateManager, not through ExoPlayer's playlist.
            override fun seekToNext() = PlayerStateManager.nextTrack()
            override fun seekToNextMediaItem() = PlayerStateManager.nextTrack()
            override fun seekToPrevious() = PlayerStateManager.previousTrack()
            override fun seekToPreviousMediaItem() = PlayerStateManager.previousTrack()

            // Uses the player's duration if positive, otherwise the track's durationMs if
            // positive, otherwise TIME_UNSET. For example, TIME_UNSET from the player with a track
            // of 180000 ms yields 180000.
            override fun getDuration(): Long {
                val playerDuration = super.getDuration()
                    .takeIf { it > 0L }
                    ?: PlayerStateManager.currentTrack?.durationMs
                        ?.takeIf { it > 0L }
                if (playerDuration != null) return playerDuration

                return C.TIME_UNSET
            }

            // Both derive from the overridden duration. TIME_UNSET is negative, so the item is
            // then reported as not seekable.
            override fun getContentDuration(): Long = duration
            override fun isCurrentMediaItemSeekable(): Boolean = duration > 0

            // Fill in a missing window duration from the current track and mark it seekable.
            override fun getCurrentTimeline(): androidx.media3.common.Timeline {
                // Wraps a fresh timeline on every call, so the patch always reads the current
                // track at query time.
                val origTimeline = super.getCurrentTimeline()
                return object : androidx.media3.exoplayer.source.ForwardingTimeline(origTimeline) {
                    override fun getWindow(
                        windowIndex: Int,
                        window: androidx.media3.common.Timeline.Window,
                        defaultPositionProjectionUs: Long
                    ): androidx.media3.common.Timeline.Window {
                        val w = super.getWindow(windowIndex, window, defaultPositionProjectionUs)
                        // Converts ms to µs, for example 180000 becomes 180,000,000. It is 0 when
                        // unknown, and the same value applies to whichever window index is asked
                        // for.
                        val forcedDurUs = PlayerStateManager.currentTrack?.durationMs
                            ?.takeIf { it > 0 }
                            ?.times(1000) ?: 0L
                        
                        // Fills in the duration only when the source left it unset. A known source
                        // duration is kept.
                        if (w.durationUs == C.TIME_UNSET && forcedDurUs > 0) {
                            w.durationUs = forcedDurUs
                        }
                        // Any window with a positive duration is marked seekable, overriding the
                        // source's flag.
                        if (w.durationUs > 0) {
                            w.isSeekable = true
                        }
                        return w
                    }
                }
            }
        }


        // Built on the wrapper, so session controllers and the notification see the overrides
        // above.
        val mediaSessionBuilder = MediaSession.Builder(this, forwardingPlayer)
            .apply {
                if (sessionActivityPendingIntent != null) {
                    setSessionActivity(sessionActivityPendingIntent)
                }
            }

        mediaSession = mediaSessionBuilder.build()
        // Set before addSession, so the session's notification uses this provider and its small
        // icon.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).build().apply {
                setSmallIcon(R.drawable.ic_notification)
            }
        )
        mediaSession?.let(::addSession)

        // Gets the raw ExoPlayer, not the wrapper, so its calls bypass the overrides above.
        PlayerStateManager.attachPlayer(player)

        // DIAGNOSTIC: Compare what the SYSTEM sees vs what ExoPlayer's source reports.
        player.addListener(object : Player.Listener {
            // Each play or pause change posts a check 1000 ms later on the main thread. The check
            // returns early if the session has been released by then.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                android.os.Handler(mainLooper).postDelayed({
                    val mediaSession = mediaSession ?: return@postDelayed
                    // Creates a new platform controller each time, so the check sees the metadata
                    // the system publishes for this session.
                    val controller = android.media.session.MediaController(
                        this@FentevelMediaService, mediaSession.platformToken
                    )
                    // Null when the platform session has no metadata yet.
                    val systemDur = controller.metadata?.getLong(
                        android.media.MediaMetadata.METADATA_KEY_DURATION
                    )
                    val playerDur = player.duration
                    val seekable = player.isCurrentMediaItemSeekable
                    val live = player.isCurrentMediaItemLive
                    PlaybackDiagnostics.record(
                        "system duration=$systemDur sourceDuration=$playerDur " +
                            "seekable=$seekable live=$live"
                    )
                }, 1000)
            }
        })
    }
    /**
     * Hands the same session to every controller, or null once destroyed.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // Detached first, so PlayerStateManager stops using the player before it is released.
        PlayerStateManager.detachPlayer()
        mediaSession?.run {
            // Inside run, player resolves to the session's player, which is the forwarding
            // wrapper. Its release passes through to the ExoPlayer.
            player.release()
            release()
            // Cleared so that a delayed diagnostic still pending returns early.
            mediaSession = null
        }
        super.onDestroy()
    }
}
