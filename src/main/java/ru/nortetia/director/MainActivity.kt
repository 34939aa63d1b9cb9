/*
 * Drives the main screen through three states: sign-in, biometric unlock for a saved session, and
 * the dashboard. Each state replaces every view in one root layout. The dashboard loads a snapshot
 * of people and departments for command parsing and starts CallService. Typed or spoken commands
 * are parsed locally; a command becomes a task-creation operation only when it asks no questions
 * and names no navigation target. Network work runs through background, so every result lands back
 * on the main thread.
 */
package ru.nortetia.director

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Sign-in, biometric unlock, the dashboard with its commands, and sign-out. */
class MainActivity : FragmentActivity() {
    private lateinit var root: LinearLayout
    private var people = emptyList<Person>()
    private var departments = emptyList<Department>()
    /**
     * Created on the first voice command, reused afterwards, and closed in onDestroy.
     */
    private var asr: LocalAsr? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(root) })
        // A positive saved uid means a session exists, so it must be unlocked with biometrics;
        // otherwise a blank sign-in form appears.
        if (app.storage.optInt("uid") > 0) unlock() else signIn("")
    }

    override fun onDestroy() {
        asr?.close()
        super.onDestroy()
    }

    /**
     * Every screen state is built by replacing all children of root.
     */
    private fun show(vararg views: View) {
        root.removeAllViews()
        views.forEach(root::addView)
    }

    private fun button(label: String, action: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { action() } }

    private fun signIn(message: String) {
        val login = EditText(this).apply { hint = "Логин"; inputType = InputType.TYPE_CLASS_TEXT }
        val password = EditText(this).apply {
            hint = "Пароль"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val info = TextView(this).apply { text = message }
        show(TextView(this).apply { text = "Вход в Nortetia Director"; textSize = 22f }, login, password,
            button("Войти") {
                info.text = "Вход…"
                // On success the dashboard replaces the form; on failure the error message appears
                // under the button.
                background({ app.api.login(login.text.toString(), password.text.toString()) }) { _, error ->
                    if (error == null) dashboard() else info.text = error.message
                }
            }, info)
    }

    private fun unlock() {
        // The callback is given dashboard as what to run; the shown test opens the dashboard only
        // after a successful prompt.
        val prompt = BiometricPrompt(this, mainExecutor, MainActivityBiometricPromptCallback(::dashboard))
        val info = BiometricPrompt.PromptInfo.Builder().setTitle("Вход в Nortetia Director")
            .setNegativeButtonText("Отмена").build()
        show(TextView(this).apply { text = "Подтвердите вход отпечатком" }, button("Разблокировать") { prompt.authenticate(info) })
        // The prompt opens at once; the button can reopen it after it is cancelled.
        prompt.authenticate(info)
    }

    private fun dashboard() {
        val snapshot = TextView(this).apply { text = "Загрузка…" }
        val command = EditText(this).apply { hint = "Команда" }
        val result = TextView(this)
        val sections = listOf("discuss" to "Обсуждения", "telphin_incoming" to "Входящие звонки",
            "telphin_dial" to "Набор номера", "telphin_staff" to "Сотрудники телефонии").map { (section, label) ->
            button(label) { open(section) }
        }
        show(snapshot, *sections.toTypedArray(), command, button("Голос") { listen(command, result) },
            button("Выполнить") { run(command.text.toString(), result) }, result, button("Выйти") { signOut() })
        // Started every time the dashboard is built.
        startForegroundService(Intent(this, CallService::class.java))
        background({ app.api.snapshot() }) { data, error ->
            if (error is Api.Denied) return@background signIn(error.message.orEmpty())
            if (data == null) return@background run { snapshot.text = error?.message }
            // The generation is saved before the lists, so later task operations send the latest
            // value.
            app.keep(data.getString("generation"))
            people = data.getJSONArray("people").objects().map { Person(it.getInt("id"), it.getString("name")) }
            departments = data.getJSONArray("departments").objects().map {
                // Each department keeps only the integer ids of its users.
                Department(it.getInt("id"), it.getString("name"), it.getJSONArray("users").let { u -> (0 until u.length()).map(u::getInt) })
            }
            snapshot.text = data.toString(2)
        }
    }

    private fun open(section: String) =
        startActivity(Intent(this, CommunicationActivity::class.java).putExtra("section", section))

    private fun listen(command: EditText, result: TextView) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Asks for the permission and stops; the voice button must be tapped again after it is
            // granted.
            return requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
        val files = ModelFiles(this)
        result.text = "Слушаю…"
        background({
            // Progress arrives on the worker thread, so each update is posted to the UI thread.
            if (!files.ready()) files.download { label, percent -> runOnUiThread { result.text = "$label: $percent%" } }
            val recognizer = asr ?: LocalAsr(files.directory).also { asr = it }
            // Model download, recognizer creation, recording and transcription all run on the
            // worker thread.
            recognizer.transcribe(record()).text
        }) { text, error ->
            if (error == null) { command.setText(text); result.text = "" } else result.text = error.message
        }
    }

    /** Four seconds of 16 kHz mono audio from the microphone. */
    private fun record(): FloatArray {
        // Float PCM at 16 kHz mono; the buffer is at least 4096 bytes even if the reported minimum
        // is smaller.
        val size = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, 16_000, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT, maxOf(size, 4096))
        // 64 000 samples is 4 s at 16 000 samples per second.
        val audio = FloatArray(64_000)
        try {
            recorder.startRecording()
            var read = 0
            while (read < audio.size) {
                val count = recorder.read(audio, read, audio.size - read, AudioRecord.READ_BLOCKING)
                // An error or zero count ends recording early; the rest of the array stays zero,
                // and the full 64 000-sample array is still returned.
                if (count <= 0) break
                read += count
            }
        } finally { recorder.release() }
        return audio
    }

    private fun run(text: String, result: TextView) {
        val parsed = CommandParser.parse(text, people, departments)
        // Order matters: any question blocks the command, then navigation is checked, and only
        // otherwise is a task sent.
        when {
            parsed.questions.isNotEmpty() -> result.text = parsed.questions.joinToString("\n")
            parsed.navigation == "home" || parsed.navigation == "reports" -> dashboard()
            parsed.navigation == "calls" -> open("telphin_incoming")
            else -> {
                val payload = JSONObject().put("title", parsed.title).put("text", parsed.text)
                    .put("recipients", JSONArray(parsed.recipients)).put("urgent", parsed.urgent)
                    .put("mode", parsed.mode).put("checklist", JSONArray(parsed.checklist))
                // The deadline is added only when the parser found one.
                parsed.deadline?.let { payload.put("deadline", CommandParser.serverDate(it)) }
                // Each send gets a fresh random key and carries the saved generation.
                val operation = JSONObject().put("key", UUID.randomUUID().toString())
                    .put("generation", app.storage.optString("generation")).put("action", "task.create")
                    .put("payload", payload)
                result.text = "Отправка…"
                background({ app.api.execute(operation) }) { reply, error ->
                    result.text = reply?.toString(2) ?: error?.message
                }
            }
        }
    }

    private fun signOut() {
        // Logout runs in the background and its result is ignored; local call state is cleared and
        // the service stopped without waiting for it.
        background({ app.api.logout() }) { _, _ -> }
        CallWebSession.clear()
        stopService(Intent(this, CallService::class.java))
        signIn("")
    }
}
