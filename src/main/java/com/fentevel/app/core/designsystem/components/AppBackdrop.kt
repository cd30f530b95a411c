/*
 * Draws a full-screen backdrop from a URI, using an image loader for stills and a muted, looping
 * ExoPlayer for videos. The player is remembered per URI and follows the host lifecycle's start
 * and stop events. It is released when the effect leaves composition or its keys change. Its
 * frames go into a TextureView whose transform resize recomputes.
 */
package com.fentevel.app.core.designsystem.components

import android.graphics.Matrix
import android.net.Uri
import android.view.TextureView
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.fentevel.app.core.data.Community

/** Full-bleed page background: images show as themselves, videos loop silently underneath. */
@Composable
fun AppBackdrop(uri: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val parsed = remember(uri) { Uri.parse(uri) }

    // URIs tagged "#fentevel-video" and https video URLs are videos; any other URI is judged by
    // its ContentResolver MIME type.
    val video = remember(uri) {
        when {
            uri.endsWith(Community.VIDEO_MARK) ||
                (parsed.scheme == "https" && Community.isVideoUrl(uri)) -> true
            else -> runCatching {
                // A resolver that throws or reports no type counts as not video, so the URI falls
                // back to the image path.
                context.contentResolver.getType(parsed)?.startsWith("video/") == true
            }.getOrDefault(false)
        }
    }

    if (!video) {
        AsyncImage(
            model = uri,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = modifier.fillMaxSize(),
        )
        // Returning here means images never create a player or effect, and since video is
        // remembered per uri the branch stays stable until the uri changes.
        return
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val player = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ALL
            setMediaItem(MediaItem.fromUri(parsed))
            prepare()
            // Plays at once only if the lifecycle is already started; otherwise the ON_START
            // observer below starts it later.
            playWhenReady = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
    }
    // Keyed on the player, so a new uri removes the old observer and releases the old player.
    DisposableEffect(player, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> player.play()
                Lifecycle.Event.ON_STOP -> player.pause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            player.release()
        }
    }
    // Keyed on the player, so a new uri builds a new view bound to the new player.
    key(player) { AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { ctx ->
            // The video renders into a TextureView, rescaled whenever the view or video size changes.
            lateinit var renderer: TextureView
            val videoListener = object : Player.Listener {
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    resize(renderer, videoSize)
                }
            }
            renderer = TextureView(ctx).apply {
                // Registered now, removed on detach and re-added on reattach, so size changes
                // reach this view only while it can show them.
                player.addListener(videoListener)
                // Reruns resize with the player's current size, covering a view that is measured
                // after the video size is already known.
                addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                    resize(this, player.videoSize)
                }
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) { player.addListener(videoListener) }
                    override fun onViewDetachedFromWindow(v: View) { player.removeListener(videoListener) }
                })
            }
            player.setVideoTextureView(renderer)
            renderer
        },
    ) }
}

// Only scales up (never zooms out), around the view's centre, so the video fills the view at its
// real aspect ratio and the overflow is cropped.
private fun resize(view: TextureView, videoSize: VideoSize) {
    // Zero sizes mean layout or the first video size has not arrived yet, and returning also
    // avoids dividing by zero.
    if (view.width == 0 || view.height == 0 || videoSize.width == 0 || videoSize.height == 0) return
    // pixelWidthHeightRatio corrects for non-square pixels, giving the aspect of the picture as
    // displayed.
    val videoAspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
    val viewAspect = view.width / view.height.toFloat()
    // Example: a 1920x1080 square-pixel video has aspect 1.78, and a 1080x1920 view has aspect
    // 0.5625, so sx = 1.78/0.5625 ≈ 3.16 and sy = 1, and the width overflows and is cropped.
    val sx = if (videoAspect > viewAspect) videoAspect / viewAspect else 1f
    val sy = if (videoAspect < viewAspect) viewAspect / videoAspect else 1f
    view.setTransform(Matrix().apply { setScale(sx, sy, view.width / 2f, view.height / 2f) })
}
