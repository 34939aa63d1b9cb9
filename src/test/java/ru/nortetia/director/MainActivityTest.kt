/*
 * Exercises MainActivity end to end against the portal from stubs. It covers sign-in and refusal,
 * biometric unlock, typed commands that become tasks or questions, voice input from a synthetic
 * tone, and sign-out. The dashboard is treated as loaded once a name from the portal's people
 * appears on screen.
 */
package ru.nortetia.director

import android.Manifest
import android.widget.EditText
import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.StandInPortal

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val portal = StandInPortal()

    @After
    fun close() = portal.close()

    private fun signIn(password: String): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first field is the login and the second the password, in the order signIn adds them.
        val fields = activity.views().filterIsInstance<EditText>()
        fields[0].setText("director")
        fields[1].setText(password)
        activity.tap("Войти")
        return activity
    }

    /**
     * A person's name appears only after the snapshot has loaded.
     */
    private fun dashboard(): MainActivity = signIn("demo-2026").also { activity -> waitFor { "Борис Петров" in activity.texts() } }

    private fun command(activity: MainActivity, text: String) {
        activity.views().filterIsInstance<EditText>().single().setText(text)
        activity.tap("Выполнить")
    }

    @Test
    fun signInOpensDashboardAndStartsCallsOrShowsRefusal() {
        val refused = signIn("wrong")
        waitFor { "Не удалось войти." in refused.texts() }
        val activity = dashboard()
        // Opening the dashboard starts CallService.
        assertEquals(CallService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        // The saved uid equals the only session the portal holds.
        assertEquals(portal.sessions.values.single(), activity.app.storage.getInt("uid"))
    }

    @Test
    fun savedSessionOpensOnlyAfterBiometricSuccess() {
        (RuntimeEnvironment.getApplication() as DirectorApp).api.login("director", "demo-2026")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With a saved session, only the prompt opens; the sign-out button stays hidden until
        // authentication succeeds.
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertFalse("Выйти" in activity.texts())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { "Борис Петров" in activity.texts() }
    }

    @Test
    fun commandWithPersonWeekdayAndTimeBecomesTask() {
        val activity = dashboard()
        val day = LocalDate.now().plusDays(1)
        // Accusative weekday forms, indexed by dayOfWeek 1 (Monday) to 7.
        val weekday = listOf("понедельник", "вторник", "среду", "четверг", "пятницу", "субботу", "воскресенье")[day.dayOfWeek.value - 1]
        // Naming tomorrow's weekday makes the deadline resolve to tomorrow at 15:30.
        command(activity, "Борису Петрову подготовить отчёт в $weekday до 15:30")
        waitFor { portal.tasks.length() == 1 }
        val task = portal.tasks.getJSONObject(0)
        assertEquals(9, task.getJSONArray("recipients").getInt(0))
        assertEquals(CommandParser.serverDate(day.atTime(15, 30)), task.getString("deadline"))
        waitFor { "\"author\": 7" in activity.texts() }
    }

    @Test
    fun voiceCommandDownloadsModelAndTypesWhatWasSaid() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var sample = 0
        // Two seconds of 1000 Hz, then 3000 Hz.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(audio: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
                // At 16 000 samples per second, sample 32 000 marks the two-second switch between
                // tones.
                for (i in offset until offset + size) audio[i] = (0.5 * sin(2 * PI * (if (sample < 32_000) 1000 else 3000) * sample++ / 16_000)).toFloat()
                return size
            }
        })
        val activity = dashboard()
        val field = activity.views().filterIsInstance<EditText>().single()
        activity.tap("Голос")
        waitFor { field.text.isNotEmpty() }
        // Expects two tokens with a "b" prefix, the first lower than the second.
        val tokens = field.text.split(" ").map { it.removePrefix("b").toInt() }
        assertTrue(tokens.size == 2 && tokens[0] < tokens[1])
        // The first voice command leaves the model files downloaded.
        assertTrue(ModelFiles(activity).ready())
        ShadowAudioRecord.clearSource()
        activity.tap("Голос")
        // With the source cleared, the second voice command is expected to leave the field empty.
        waitFor { field.text.isEmpty() }
    }

    @Test
    fun questionSendsNothingAndSignOutEndsSession() {
        val activity = dashboard()
        command(activity, "Сделать вместе с Анной Смирновой")
        // The question stops the command before anything is sent, so the portal receives no task.
        waitFor { "Подтвердите состав группы" in activity.texts() }
        activity.tap("Выйти")
        // Sign-out ends the portal session and returns to the sign-in form.
        waitFor { portal.sessions.isEmpty() }
        assertEquals(0, portal.tasks.length())
        assertTrue("Войти" in activity.texts())
    }
}
