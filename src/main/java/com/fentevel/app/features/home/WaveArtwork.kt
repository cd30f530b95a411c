/*
 * Draws an animated field of dots on a Canvas, where each dot's size and opacity come from three
 * drifting Gaussian blobs. A frame loop inside a LaunchedEffect advances two shared states, time
 * and energy, and the Canvas reads both on every draw, so each write to them causes a redraw. The
 * playing flag does not drive these states directly: it eases a blend value that scales how fast
 * time advances and how high energy rises. The loop runs only while the view is in the window and
 * the lifecycle is resumed, and it suspends once playback has paused and the blend has settled.
 */
package com.fentevel.app.features.home

import android.animation.ValueAnimator
import android.os.PowerManager
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.fentevel.app.core.data.AppPreferences
import com.fentevel.app.core.designsystem.theme.FentevelAccent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * Wave cover drawn as a grid of dots. The animation only runs while the artwork is on screen,
 * the lifecycle is resumed, animations are enabled and power saving is off.
 */
@Composable
fun WaveArtwork(
    modifier: Modifier = Modifier,
    playing: Boolean = false
) {
    val accent = FentevelAccent
    val waveStrength = AppPreferences.waveStrength
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val hostView = LocalView.current
    // The long-running loop reads the latest playing value through this state, so a change to
    // playing does not restart the effect.
    val currentPlaying by rememberUpdatedState(playing)
    // This starts as true so the animation can begin before the first layout pass reports the real
    // position.
    var inFrame by remember { mutableStateOf(true) }

    val time = remember { mutableFloatStateOf(2.4f) }
    // The loop keeps energy between 0.22, when idle, and 1.0, when fully playing.
    val energy = remember { mutableFloatStateOf(0.22f) }

    // Because inFrame is a key, moving off-screen cancels the loop and the last drawn frame stays
    // frozen.
    LaunchedEffect(lifecycle, inFrame) {
        if (!inFrame) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val pm = context.getSystemService(PowerManager::class.java)
            val reduced = pm?.isPowerSaveMode == true
            // When animations are disabled or power saving is on, the block ends and the artwork
            // stays static. This is checked again each time the lifecycle re-enters RESUMED.
            if (!ValueAnimator.areAnimatorsEnabled() || reduced) {
                return@repeatOnLifecycle
            }
            var lastSim = 0L
            var lastFrame = 0L
            var targetBlend = 0f
            while (isActive) {
                withFrameNanos { now ->
                    if (lastSim != 0L) {
                        // Capping dt at 0.05 s stops a long frame gap from making the blend jump.
                        val dt = ((now - lastSim) / 1_000_000_000f).coerceAtMost(0.05f)
                        val target = if (currentPlaying) 1f else 0f
                        // Ease toward the playing state.
                        targetBlend += (target - targetBlend) * (1f - exp(-dt * 2.8f))
                        // Exponential easing never reaches exactly zero, so the value snaps to 0
                        // here. The settled check below needs an exact 0 to let the loop suspend.
                        if (targetBlend < 0.002f) {
                            targetBlend = 0f
                        }
                        // Advance the animation at roughly 30 Hz.
                        if (now - lastFrame >= 32_000_000L) {
                            // The first frame after a reset advances nothing, so time does not
                            // leap forward.
                            val frameDt = if (lastFrame == 0L) {
                                0f
                            } else {
                                ((now - lastFrame) / 1_000_000_000f).coerceAtMost(0.08f)
                            }
                            if (targetBlend > 0f) {
                                // For example, a blend of 1 and a frameDt of 0.033 advance time by
                                // about 0.0152.
                                time.floatValue += targetBlend * frameDt * 0.46f
                            }
                            // A blend of 0 gives 0.22 and a blend of 1 gives 1.0.
                            val nextEnergy = targetBlend * 0.78f + 0.22f
                            // Skipping tiny changes avoids redraws that would not be visible.
                            if (abs(nextEnergy - energy.floatValue) > 0.001f) {
                                energy.floatValue = nextEnergy
                            }
                            lastFrame = now
                        }
                    }
                    lastSim = now
                }
                // Fully settled and paused: wait until playback starts again.
                if (targetBlend == 0f && !currentPlaying) {
                    // This suspends until playing becomes true. Clearing the timestamps keeps the
                    // length of the pause out of the next dt.
                    snapshotFlow { currentPlaying }.collectUntilPlaying()
                    lastSim = 0L
                    lastFrame = 0L
                }
            }
        }
    }

    Canvas(
        modifier = modifier.onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInWindow()
            // The view counts as in frame if any part of its window bounds overlaps the host view.
            inFrame = bounds.bottom > 0f && bounds.top < hostView.height &&
                bounds.right > 0f && bounds.left < hostView.width
        }
    ) {
        val t = time.floatValue
        // For example, a width of 430 gives cells of 10, and a height of 200 gives 20 rows. Both
        // loops are inclusive, so this draws 44 by 21 dots.
        val cell = size.width / GridSize
        val rows = (size.height / cell).toInt().coerceAtLeast(1)

        var y = 0
        while (y <= rows) {
            var x = 0
            while (x < GridSize + 1) {
                val u = x / GridSize.toFloat()
                val v = y / rows.toFloat()
                // Sum of three drifting blobs.
                var field = 0f
                for (i in 0..2) {
                    val p = i * 2.094f + t
                    val cx = 0.5f + 0.28f * cos(p * 0.8f + i)
                    val cy = 0.5f + 0.29f * sin(p + i)
                    val dx = (u - cx) * 1.3f
                    val dy = v - cy
                    // This is a Gaussian falloff around each blob centre, stretched horizontally
                    // by the 1.3 factor on dx.
                    field += exp(-(dx * dx + dy * dy) * 19f)
                }
                // The mask is 0 at every border, so edge dots are never drawn.
                val masked = (sin(u * PI) * sin(v * PI)).toFloat().coerceAtLeast(0f)
                val depth = 0.86f + 0.14f * sin(u * 7f - v * 5f + t)
                // Subtracting 0.22 makes thin overlap areas fade to nothing before the value is
                // clamped to 0..1.
                val strength = ((field - 0.22f) * masked * depth).coerceIn(0f, 1f)

                if (strength > 0.015f) {
                    val sheen = (sin(u * 5f + v * 3f - t * 0.65f).toFloat() + 1f) * 0.5f *
                        energy.floatValue
                    // The sheen moves the colour up to 32% toward white, scaled by energy.
                    val cool = lerp(accent, Color.White, sheen * 0.32f)
                    val center = Offset(x * cell, y * cell)
                    // Only strong dots get a faint halo larger than a cell.
                    if (strength > 0.56f) {
                        drawCircle(
                            color = cool.copy(alpha = strength * 0.065f * waveStrength * energy.floatValue),
                            radius = cell * 1.16f,
                            center = center
                        )
                    }
                    // The radius grows from 0.16 to 0.52 of a cell as strength goes from 0 to 1.
                    drawCircle(
                        color = cool.copy(
                            alpha = (0.65f + 0.35f * energy.floatValue) * strength * waveStrength
                        ),
                        radius = cell * (0.16f + strength * 0.36f),
                        center = center
                    )
                }
                x++
            }
            y++
        }
    }
}

private const val GridSize = 43

/**
 * This suspends until the flow emits its first true value.
 */
private suspend fun Flow<Boolean>.collectUntilPlaying() {
    first { it }
}
