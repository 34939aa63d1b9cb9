/*
 * Drives CommunicationActivity against the portal from stubs. Two Robolectric shadows report the
 * web-message listener as supported and capture the listener that CallWebSession registers. Tests
 * post page messages through that captured listener with a chosen origin. They check the section
 * URL, the accept call and the status and message text that follow page state.
 */
package ru.nortetia.director

import android.net.Uri
import android.os.SystemClock
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.StandInPortal

/** Hands the page's message channel, which Robolectric's WebView lacks, to the test. */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String) = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        var listener: WebViewCompat.WebMessageListener? = null

        @JvmStatic @Implementation
        fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            // Keeps the registered listener so post can feed messages to it.
            this.listener = listener
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
class CommunicationActivityTest {
    private val portal = StandInPortal()
    private val app = (RuntimeEnvironment.getApplication() as DirectorApp).also { it.api.login("director", "demo-2026") }

    @After
    fun close() {
        CallWebSession.clear()
        portal.close()
    }

    /**
     * Delivers a page message as if sent from origin; the portal origin is the default.
     */
    private fun post(message: String, origin: String = CommunicationPolicy.ORIGIN) =
        ShadowWebViewCompat.listener!!.onPostMessage(CallWebSession.web!!, WebMessageCompat(message), Uri.parse(origin), true,
            object : JavaScriptReplyProxy() {
                override fun postMessage(message: String) {}
                override fun postMessage(message: ByteArray) {}
            })

    @Test
    fun telphinSectionLoadsPortalAction() {
        val intent = android.content.Intent(app, CommunicationActivity::class.java).putExtra("section", "telphin_dial")
        Robolectric.buildActivity(CommunicationActivity::class.java, intent).setup()
        // The action id comes from the portal, so the page URL becomes ORIGIN plus
        // "/hub/action-42".
        waitFor { shadowOf(CallWebSession.web).lastLoadedUrl == CommunicationPolicy.ORIGIN + "/hub/action-42" }
    }

    @Test
    fun acceptTakesCallThenFollowsPageState() {
        val call = portal.ring("rtc", "Совещание", 40, channelId = 5)
        val root = app.api.incomingCalls()
        val event = CallEvent.fromServer(root.getJSONArray("calls").getJSONObject(0), root, SystemClock.elapsedRealtime())
        // accept is true, so the activity prepares the call, which marks it taken.
        val activity = Robolectric.buildActivity(CommunicationActivity::class.java, CallService.openIntent(app, event, true)).setup().get()
        waitFor { call.state == "taken" }
        post("""{"type":"ready"}""", "https://other.example")
        // A ready message from a foreign origin is ignored.
        assertFalse(CallWebSession.ready)
        post("""{"type":"ready"}""")
        // The accept script runs once both the call is prepared and the page is ready.
        waitFor { shadowOf(CallWebSession.web).lastEvaluatedJavascript?.startsWith("window.NortetiaCallControl?.accept(") == true }
        // Channel 5 is positive, so the activity fetches and lists that channel's messages.
        post("""{"type":"state","active":true,"session_id":3,"channel_id":5,"title":"Совещание"}""")
        waitFor { "Анна Смирнова: Подключаюсь" in activity.texts() }
        assertTrue("Совещание · идёт звонок" in activity.texts())
    }
}
