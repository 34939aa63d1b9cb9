/*
 * Computes the features with a plain DFT instead of an FFT. The window, cosine, sine and filter
 * tables are built once per instance, and the frame and power buffers are reused for every frame.
 */
package ru.nortetia.director

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Log-mel features of 16 kHz mono audio: 320-sample Hann frames every 160 samples, the signal
 * padded with 160 zeros at each end, 64 triangular mel bands over 0–8000 Hz, laid out [64, frames].
 */
class Signal {
    private val size = 320
    private val hop = 160
    /**
     * 161 bins, 50 Hz apart (16000 / 320), covering 0 to 8000 Hz.
     */
    private val bins = size / 2 + 1
    private val window = FloatArray(size) { (0.5 - 0.5 * cos(2 * PI * it / size)).toFloat() }
    private val cosines = Array(bins) { k -> FloatArray(size) { cos(2 * PI * k * it / size).toFloat() } }
    private val sines = Array(bins) { k -> FloatArray(size) { sin(2 * PI * k * it / size).toFloat() } }
    private val filters: Array<FloatArray> = run {
        fun mel(hz: Double) = 2595 * log10(1 + hz / 700)
        // 66 edges, evenly spaced on the mel scale from 0 to 8000 Hz; band b rises from edges[b],
        // peaks at edges[b+1] and falls to edges[b+2].
        val edges = DoubleArray(66) { 700 * (10.0.pow(mel(8000.0) * it / 65 / 2595) - 1) }
        Array(64) { band ->
            FloatArray(bins) { k ->
                val hz = k * 16000.0 / size
                val rise = (hz - edges[band]) / (edges[band + 1] - edges[band])
                val fall = (edges[band + 2] - hz) / (edges[band + 2] - edges[band + 1])
                max(0.0, min(rise, fall)).toFloat()
            }
        }
    }

    fun features(audio: FloatArray): Pair<FloatArray, Int> {
        // For example, 64 000 samples give 64000 / 160 + 1 = 401 frames.
        val frames = audio.size / hop + 1
        val out = FloatArray(64 * frames)
        val frame = FloatArray(size)
        val power = FloatArray(bins)
        for (t in 0 until frames) {
            // Frame t starts at sample t*160 − 160, so indices before the start or past the end
            // read as 0; this is the zero padding.
            for (i in 0 until size) frame[i] = (audio.getOrNull(t * hop + i - hop) ?: 0f) * window[i]
            for (k in 0 until bins) {
                var re = 0f; var im = 0f
                // The sine term is subtracted (e^−iωn), and power is the squared magnitude; each
                // frame costs 161 × 320 multiply-adds.
                for (i in 0 until size) { re += frame[i] * cosines[k][i]; im -= frame[i] * sines[k][i] }
                power[k] = re * re + im * im
            }
            for (band in 0 until 64) {
                var energy = 0f
                for (k in 0 until bins) energy += filters[band][k] * power[k]
                // The 1e-9 floor keeps the log finite: a silent band yields about −20.7.
                out[band * frames + t] = ln(max(energy, 1e-9f))
            }
        }
        return out to frames
    }
}
