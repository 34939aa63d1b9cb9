/*
 * Installs a speech model as three required files listed in a bundled JSON manifest, placing them
 * in the app's no-backup storage and checking each against its manifest size and SHA-256. download
 * goes through the required manifest entries in order. It skips files that are already intact,
 * fetches the others into a ".part" file that can resume with an HTTP Range request, checks it,
 * then renames it into place. Only after verify passes does it write verified.json, which ready()
 * takes as the completion marker together with the three files, without hashing anything.
 */
package ru.nortetia.director

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

class ModelFiles(private val context: Context) {
    /**
     * noBackupFilesDir keeps these large files out of Android backups.
     */
    val directory = File(context.noBackupFilesDir, "models/gigaam-v3-e2e-ctc-int8")
    val manifest = JSONObject(context.assets.open("model-manifest.json").bufferedReader().use { it.readText() })
    private val required = setOf("v3_e2e_ctc.int8.onnx", "v3_e2e_ctc_vocab.txt", "silero_vad.onnx")

    fun ready(): Boolean = File(directory, "verified.json").isFile && required.all { directory.resolve(it).isFile }
    /**
     * Only manifest entries whose name is in required are checked, and every one must match both
     * size and hash.
     */
    fun verify(): Boolean = manifest.getJSONArray("files").let { files -> (0 until files.length()).map { files.getJSONObject(it) }.filter { it.getString("name") in required }.all { directory.resolve(it.getString("name")).let { file -> file.exists() && file.length() == it.getLong("size") && hash(file) == it.getString("sha256") } } }

    fun download(progress: (String, Int) -> Unit) {
        directory.mkdirs()
        val files = manifest.getJSONArray("files").let { array -> (0 until array.length()).map { array.getJSONObject(it) }.filter { it.getString("name") in required } }
        val total = files.sumOf { it.getLong("size") }
        // The space check runs only when some required file is missing; with files totalling
        // 270,000,000 bytes, more than 350,000,000 bytes must be free.
        if (directory.usableSpace <= total + 80_000_000 && required.any { !directory.resolve(it).exists() }) throw IllegalArgumentException("Для модели нужно не менее 350 МБ свободного места.")
        var done = 0L
        files.forEach { item ->
            val name = item.getString("name"); val expected = item.getLong("size"); val out = directory.resolve(name)
            // A file already matching size and hash still counts toward progress, so percentages
            // stay consistent across reruns.
            if (out.exists() && out.length() == expected && hash(out) == item.getString("sha256")) { done += expected; return@forEach }
            // Resume from an existing partial file unless it is already larger than expected
            val part = directory.resolve("$name.part"); var offset = if (part.exists()) part.length() else 0L; if (offset > expected) { part.delete(); offset = 0L }
            // The system property "director.models" overrides the base address; the Range header
            // is sent only when partial bytes exist.
            val connection = (URL(System.getProperty("director.models", "https://models.example") + "/downloads/director/models/$name").openConnection() as HttpURLConnection).apply { connectTimeout = 20_000; readTimeout = 45_000; if (offset > 0) setRequestProperty("Range", "bytes=$offset-") }
            val code = connection.responseCode; if (code !in listOf(200, 206)) { connection.disconnect(); throw IllegalStateException("Загрузка модели: HTTP $code. Можно повторить позже.") }
            // A 200 means the server sent the whole file, so offset resets and the part file is
            // overwritten instead of appended.
            try { if (code == 200) offset = 0
                // Interruption is checked per 128 KiB chunk, leaving the part file for a later
                // resume; progress is throttled to every 500 ms, e.g. done 100,000,000 plus offset
                // 35,000,000 of total 270,000,000 reports 50.
                connection.inputStream.use { input -> outputStream(part, offset > 0).use { output -> val buffer = ByteArray(131_072); var lastReport = 0L; while (true) { val read = input.read(buffer); if (read <= 0) break; if (Thread.currentThread().isInterrupted) throw InterruptedException(); output.write(buffer, 0, read); offset += read; if (System.currentTimeMillis() - lastReport > 500) { progress("Загрузка модели", ((done + offset) * 100 / total).toInt()); lastReport = System.currentTimeMillis() } } } }
            } finally { connection.disconnect() }
            // Deleting a bad part file forces the next attempt to start from zero.
            if (part.length() != expected || hash(part) != item.getString("sha256")) { part.delete(); throw IllegalArgumentException("Контрольная сумма не совпала. Повторите загрузку.") }
            // An existing file that failed the check above is moved aside so the rename of the
            // part file can take its name.
            if (out.exists()) out.renameTo(directory.resolve("$name.previous"))
            if (!part.renameTo(out)) throw IllegalStateException("Не удалось установить модель.")
            done += expected
        }
        // verify re-hashes every required file before the marker is written.
        if (!verify()) throw IllegalStateException("Модель не прошла проверку.")
        directory.resolve("verified.json").writeText(manifest.toString()); progress("Модель готова · офлайн", 100)
    }
    private fun outputStream(file: File, append: Boolean) = FileOutputStream(file, append)
    /**
     * Streams the file in 1 MiB chunks and renders the digest as lowercase two-digit hex per byte.
     */
    private fun hash(file: File): String { val digest = MessageDigest.getInstance("SHA-256"); file.inputStream().use { input -> val buffer = ByteArray(1_048_576); while (true) { val read = input.read(buffer); if (read <= 0) break; digest.update(buffer, 0, read) } }; return digest.digest().joinToString("") { "%02x".format(it) } }
}
