/*
 * Sweeps 16-bit stereo PCM back and forth across the panorama, taking the period from
 * SpatialAudio.periodSeconds. onConfigure accepts only that format. queueInput rewrites each
 * buffer frame by frame and advances a phase that is kept between calls. onReset returns the phase
 * to zero, which is the centre.
 */
package com.fentevel.app.core.media

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * Плавно водит звук по стереопанораме с периодом [SpatialAudio.periodSeconds].
 * Работает только с 16-битным стерео PCM.
 */
@UnstableApi
class SpatialAudioProcessor : BaseAudioProcessor() {
    private var phase = 0.0

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat =
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT && inputAudioFormat.channelCount == 2) {
            inputAudioFormat
        } else {
            // Returning NOT_SET leaves the processor inactive for any other format.
            AudioFormat.NOT_SET
        }

    override fun queueInput(inputBuffer: ByteBuffer) {
        // The output is the same size as the input because the format is unchanged.
        val byteCount = inputBuffer.remaining()
        if (byteCount == 0) return
        val output = replaceOutputBuffer(byteCount)
        // This is read once per buffer, so a new period takes effect at the next buffer.
        val periodSeconds = SpatialAudio.periodSeconds
        val phaseStep = if (periodSeconds > 0f) {
            // This is the phase step per frame. For example, 44 100 Hz with a 10 s period gives
            // 2π/441 000.
            2.0 * Math.PI / (inputAudioFormat.sampleRate * periodSeconds)
        } else {
            0.0
        }
        // Each frame is four bytes, left then right. A trailing partial frame is skipped when the
        // position jumps to the limit below.
        while (inputBuffer.remaining() >= 4) {
            val left = inputBuffer.short.toInt()
            val right = inputBuffer.short.toInt()
            if (phaseStep == 0.0) {
                output.putShort(left.toShort())
                output.putShort(right.toShort())
                continue
            }
            // Средний канал панорамируется с постоянной мощностью (cos/sin),
            // исходный стереосигнал подмешивается сухой долей.
            val angle = (Math.sin(phase) + 1.0) * Math.PI / 4.0
            phase = (phase + phaseStep) % (2.0 * Math.PI)
            val mid = (left + right) * 0.5
            val space = 0.65
            // SQRT2 gives unit gain at the centre, because cos(π/4)·√2 = 1.
            val wetLeft = mid * space * Math.cos(angle) * SQRT2
            val wetRight = mid * space * Math.sin(angle) * SQRT2
            val drySpace = 1.0 - space
            // The 0.85 factor scales the mix down, and sample clamps whatever is still out of
            // range.
            output.putShort(sample((left * drySpace + wetLeft) * 0.85))
            output.putShort(sample((right * drySpace + wetRight) * 0.85))
        }
        inputBuffer.position(inputBuffer.limit())
        // Flipping makes the written bytes readable as output.
        output.flip()
    }

    override fun onReset() {
        phase = 0.0
    }

    private fun sample(value: Double): Short =
        value.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()

    private companion object {
        const val SQRT2 = 1.4142135623730951
    }
}
