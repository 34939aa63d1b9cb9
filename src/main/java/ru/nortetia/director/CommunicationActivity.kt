/*
 * Builds a call or communication screen around the WebView held by CallWebSession. It adds a
 * status line, a message list and a hang-up button. A freshly created WebView is configured here
 * with JavaScript, storage, the saved cookie and a client that blocks untrusted URLs; a reused one
 * keeps its earlier setup. An accepted call is bridged only after prepareCall succeeds and
 * onCallBridgeReady is reached, in either order. CallWebSession reports state, errors and clearing
 * back through a weak reference to this activity.
 */
package ru.nortetia.director

import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference

/** The portal's web call screen and its communication sections, in CallWebSession's WebView. */
class CommunicationActivity : FragmentActivity() {
    private lateinit var status: TextView
    private lateinit var messages: TextView
    private lateinit var root: LinearLayout
    private var event: CallEvent? = null
    private var prepared = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // reused is true when CallWebSession already has a WebView, so the setup below runs only
        // for a new one.
        val (web, reused) = CallWebSession.obtain(this, app.storage.optInt("uid"))
        // A weak reference keeps the session from holding on to a finished activity.
        CallWebSession.listener = WeakReference(this)
        (web.parent as? ViewGroup)?.removeView(web)
        if (!reused) {
            web.settings.javaScriptEnabled = true
            web.settings.domStorageEnabled = true
            CookieManager.getInstance().setCookie(CommunicationPolicy.ORIGIN, app.storage.optString("cookie"))
            web.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                    !CommunicationPolicy.trusted(request.url.toString())

                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    CallWebSession.navigating()
                    if (CommunicationPolicy.loginPage(url)) {
                        // Reaching the login page means the portal session ended; the current
                        // listener, if any, shows the error.
                        CallWebSession.listener?.get()?.onCallError("Сессия портала завершена. Войдите снова.")
                    }
                }
            }
        }
        status = TextView(this).apply { setPadding(24, 16, 24, 8) }
        messages = TextView(this).apply { setPadding(24, 0, 24, 8) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(status)
        root.addView(messages)
        // Zero height with weight 1 gives the WebView all space left by the other rows.
        root.addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(Button(this).apply { text = "Завершить звонок"; setOnClickListener { CallWebSession.hangup() } })
        setContentView(root)

        val call = CallService.event(intent)
        event = call
        if (call != null) {
            status.text = call.title
            // rtc calls open the discuss entry; every other kind opens the other entry.
            web.loadUrl(CommunicationPolicy.entry(if (call.kind == "rtc") "discuss" else "telphin"))
            // Only an accepted call prepares the call on the portal. Success sets prepared and
            // tries the bridge accept at once.
            if (intent.getBooleanExtra("accept", false)) background({ app.api.prepareCall(call) }) { _, error ->
                if (error != null) status.text = error.message
                else { prepared = true; onCallBridgeReady() }
            }
        } else {
            val section = intent.getStringExtra("section") ?: "discuss"
            // Sections with the prefix first ask the portal for an action id; any other section
            // uses 0, so id is non-null on success.
            background({ if (section.startsWith("telphin_")) app.api.communicationAction(section) else 0 }) { id, error ->
                if (error != null) status.text = error.message
                else web.loadUrl(CommunicationPolicy.entry(section, id!!))
            }
        }
    }

    /**
     * Called both after prepareCall succeeds and when the bridge reports ready. Accept therefore
     * fires on whichever of the two comes second.
     */
    fun onCallBridgeReady() {
        val call = event
        if (prepared && call != null) CallWebSession.accept(call)
    }

    fun onCallStateChanged() {
        status.text = CallWebSession.title + if (CallWebSession.active) " · идёт звонок" else " · звонок завершён"
        val channel = CallWebSession.channelId
        // Messages are fetched only for a positive channel id; on failure the list shows the error
        // message instead.
        if (channel > 0) background({ app.api.messages(channel) }) { list, error ->
            messages.text = list?.objects()?.joinToString("\n") { m -> m.optString("author") + ": " + m.optString("body") }
                ?: error?.message
        }
    }

    fun onCallError(message: String) {
        status.text = message
    }

    fun onCallSessionCleared() = finish()

    override fun onDestroy() {
        // Detaches the shared WebView, so it is not kept in this destroyed layout and can be
        // attached by the next screen.
        CallWebSession.web?.let(root::removeView)
        super.onDestroy()
    }
}
