package ru.nortetia.director

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Holds the app's one Api over its one saved session, shared by the screens and CallService. */
class DirectorApp : Application() {
    private val file by lazy { File(filesDir, "session.json") }
    val storage by lazy { JSONObject(if (file.isFile) file.readText() else "{}") }
    val api by lazy { Api(storage, ::save) }

    fun save() = synchronized(file) { file.writeText(storage.toString()) }

    /** Keeps the generation that the portal last reported in the saved session. */
    fun keep(generation: String) = synchronized(file) {
        if (storage.optString("generation") != generation) { storage.put("generation", generation); save() }
    }
}

val Context.app get() = applicationContext as DirectorApp

fun JSONArray.objects() = (0 until length()).map(::getJSONObject)

private val worker = Executors.newCachedThreadPool()

/** Runs [work] off the main thread, then [done] on it with the result or the failure. */
fun <T> background(work: () -> T, done: (T?, Exception?) -> Unit) {
    worker.execute {
        val result = try { work() to null } catch (e: Exception) { null to e }
        Handler(Looper.getMainLooper()).post { done(result.first, result.second) }
    }
}
