/*
 * Creates CallService over a signed-in session and the portal from stubs, then works the
 * IncomingCallActivity it launches through its decline button.
 */
package ru.nortetia.director

import android.content.Intent
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInPortal

@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
    private val portal = StandInPortal()
    private val app = RuntimeEnvironment.getApplication() as DirectorApp
    private val service = run {
        // Signing in happens before the service is created, so its first poll already has a
        // session.
        app.api.login("director", "demo-2026")
        Robolectric.buildService(CallService::class.java).create()
    }

    @After
    fun close() {
        service.destroy()
        portal.close()
    }

    private fun ringing(title: String): Pair<IncomingCallActivity, Intent> {
        var intent: Intent? = null
        // Waits for the poller to launch the incoming-call screen, then checks its class and
        // title.
        waitFor { intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(IncomingCallActivity::class.java.name, intent!!.component!!.className)
        val activity = Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
        assertTrue(title in activity.texts())
        return activity to intent!!
    }

    @Test
    fun declineEndsRingingCallOnPortal() {
        val call = portal.ring("rtc", "Анна Смирнова", 40)
        val (activity, _) = ringing("Анна Смирнова")
        activity.tap("Отклонить")
        waitFor { activity.isFinishing }
        // The portal records a declined call.
        assertEquals("declined", call.state)
    }

    @Test
    fun callEndedElsewhereRefusesDeclineAndClosesScreen() {
        val call = portal.ring("telphin", "Борис Петров", 40)
        val (activity, intent) = ringing("Борис Петров")
        // Preparing the call first means it is taken, so the decline is refused with a message,
        // the button is enabled again, and the screen still closes.
        app.api.prepareCall(CallService.event(intent)!!)
        val decline = activity.views().filterIsInstance<Button>().first { it.text == "Отклонить" }
        decline.performClick()
        waitFor { "Звонок уже завершён" in activity.texts() }
        assertTrue(decline.isEnabled)
        waitFor { activity.isFinishing }
        assertEquals("taken", call.state)
    }
}
