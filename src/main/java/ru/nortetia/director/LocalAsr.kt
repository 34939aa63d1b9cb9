/*
 * Recognises speech on the device. Signal turns the raw samples into a 64-row feature matrix, an
 * ONNX session scores it, and greedy CTC decoding maps the best class per frame to vocabulary
 * tokens. The vocabulary is read when the object is built, while the model session is created
 * lazily by load, which transcribe calls first. close drops the session, so a later transcribe
 * loads it again.
 */
package ru.nortetia.director

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.os.SystemClock
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * On-device speech recognition with an ONNX CTC model and its vocabulary,
 * both read from [directory].
 */
class LocalAsr(private val directory: File) : AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    private var session: OrtSession? = null
    private val signal = Signal()
    /**
     * Each line is split at its last space, so a token may itself contain spaces; for example, "a
     * b 7" maps 7 to "a b". A suffix that is not an integer throws.
     */
    private val vocab: Map<Int, String> = directory.resolve("v3_e2e_ctc_vocab.txt").readLines().associate { line ->
        val index = line.lastIndexOf(' ')
        line.substring(index + 1).toInt() to line.substring(0, index)
    }
    /** Time spent creating the ONNX session, in milliseconds. */
    var loadMs = 0L
        private set

    data class Result(val text: String, val durationMs: Long, val audioSeconds: Double)

    fun load() {
        /**
         * Repeated calls do nothing, so loadMs keeps the time of the first load.
         */
        if (session != null) return
        val t0 = SystemClock.elapsedRealtime()
        val options = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(2)
            setInterOpNumThreads(1)
            setMemoryPatternOptimization(false)
        }
        session = env.createSession(directory.resolve("v3_e2e_ctc.int8.onnx").absolutePath, options)
        options.close()
        loadMs = SystemClock.elapsedRealtime() - t0
    }

    fun transcribe(audio: FloatArray): Result {
        // t0 is taken after load, so durationMs leaves out model loading.
        load()
        val t0 = SystemClock.elapsedRealtime()
        val (features, frames) = signal.features(audio)
        // The flat feature array is viewed as batch 1 × 64 rows × frames columns.
        OnnxTensor.createTensor(env, FloatBuffer.wrap(features), longArrayOf(1, 64, frames.toLong())).use { feats ->
        OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(frames.toLong())), longArrayOf(1)).use { lengths ->
            session!!.run(mapOf("features" to feats, "feature_lengths" to lengths)).use { result ->
                val tensor = result[0] as OnnxTensor
                val shape = tensor.info.shape
                // The first output is read as [batch, time, classes], indexed row-major as frame *
                // classes + cls.
                val time = shape[1].toInt()
                val classes = shape[2].toInt()
                val logits = tensor.floatBuffer
                // Greedy CTC: argmax per frame, collapse repeats, skip classes 256 and 0.
                val text = StringBuilder()
                var previous = -1
                for (frame in 0 until time) {
                    var bestIndex = 0
                    var best = Float.NEGATIVE_INFINITY
                    for (cls in 0 until classes) {
                        val value = logits[frame * classes + cls]
                        // A strict comparison means ties go to the lowest class index.
                        if (value > best) { best = value; bestIndex = cls }
                    }
                    if (bestIndex != 256 && bestIndex != previous && bestIndex != 0) {
                        text.append(vocab[bestIndex] ?: "")
                    }
                    // previous is updated after skipped classes too, so classes 5, 256, 5 emit the
                    // token twice, while 5, 5 emits it once.
                    previous = bestIndex
                }
                // U+2581 word markers become spaces. audioSeconds assumes 16 kHz input, so 32,000
                // samples give 2.0 seconds.
                return Result(
                    text.toString().replace('\u2581', ' ').trim(),
                    SystemClock.elapsedRealtime() - t0,
                    audio.size / 16_000.0,
                )
            }
        }
        }
    }

    override fun close() {
        // Setting the session to null lets load create a new one.
        session?.close()
        session = null
    }
}
