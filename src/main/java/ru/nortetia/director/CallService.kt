/*
 * Runs a foreground service that asks the portal for incoming calls every three seconds on one
 * thread. Each reply entry becomes a CallEvent, and each new event key opens IncomingCallActivity
 * once. The keys in the latest reply are published for screens to check through the static
 * instance. That instance is set only between onCreate and onDestroy. Call operations run on the
 * shared background pool and fall back to a receipt lookup when the reply is lost.
 */
package ru.nortetia.director

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Runs while someone is signed in: polls the portal for incoming calls, opens IncomingCallActivity
 * for each new one and performs call operations.
 */
class CallService : Service() {
    /**
     * A single thread means poll runs never overlap, and shown is touched only from poll on this
     * thread.
     */
    private val poller = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds keys already launched; add returns false for a repeat, so a call that stays in the
     * reply across polls opens its screen only once.
     */
    private val shown = mutableSetOf<String>()
    /**
     * Replaced as a whole set on every poll, so isRinging on another thread reads either the old
     * set or the new one.
     */
    @Volatile private var ringing = emptySet<String>()
    private val notifications by lazy { getSystemService(NotificationManager::class.java)!! }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        notifications.createNotificationChannel(NotificationChannel("calls", "Звонки", NotificationManager.IMPORTANCE_LOW))
        // Foreground id 1 is the same id webStateChanged later notifies on, so the ongoing
        // notification's text is swapped in place.
        startForeground(1, notification(false))
        // Zero initial delay: the first poll runs at once, and each later one starts 3 s after the
        // previous one finishes.
        poller.scheduleWithFixedDelay(::poll, 0, 3, TimeUnit.SECONDS)
    }

    override fun onDestroy() {
        poller.shutdownNow()
        if (instance == this) instance = null
        super.onDestroy()
    }

    private fun notification(active: Boolean) = Notification.Builder(this, "calls")
        .setSmallIcon(android.R.drawable.sym_call_incoming).setContentTitle("Nortetia Director")
        .setContentText(if (active) "Идёт звонок" else "Ожидание звонков").setOngoing(true).build()

    private fun poll() {
        try {
            val root = app.api.incomingCalls()
            val calls = root.getJSONArray("calls")
            val events = (0 until calls.length()).mapNotNull {
                // An entry that fails to parse is dropped instead of failing the whole reply.
                runCatching { CallEvent.fromServer(calls.getJSONObject(it), root, SystemClock.elapsedRealtime()) }.getOrNull()
            }
            app.keep(root.getString("generation"))
            ringing = events.map { it.key }.toSet()
            events.filter { shown.add(it.key) }.forEach {
                startActivity(Intent(this, IncomingCallActivity::class.java).putExtra(EVENT, it.json().toString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (_: Api.Denied) {
            // A refused session stops the service; any other failure is ignored, and the next
            // scheduled poll retries.
            stopSelf()
        } catch (_: Exception) {
        }
    }

    fun isRinging(event: CallEvent) = event.key in ringing

    /** Executes the call operation; a reply lost on the network is settled by its receipt. */
    fun perform(action: String, event: CallEvent, callback: (JSONObject?, String?) -> Unit) {
        val operation = event.operation(action)
        background({
            try { app.api.execute(operation) } catch (e: IOException) {
                // If the execute call fails on I/O, this asks whether the same operation was
                // already recorded. If that lookup also fails, the caller sees the first I/O
                // error.
                try { app.api.receipt(operation) } catch (_: Exception) { throw e }
            }
        }) { result, error -> callback(result, error?.let { it.message ?: it.toString() }) }
    }

    fun webStateChanged(previous: Boolean, active: Boolean) {
        // Only a change of state rebuilds the notification.
        if (previous != active) notifications.notify(1, notification(active))
    }

    companion object {
        private const val EVENT = "event"
        @Volatile var instance: CallService? = null
            private set

        fun current(context: Context, event: CallEvent) = context.app.storage.let {
            // True only when the event carries both the saved uid and the saved generation.
            it.optInt("uid") == event.uid && it.optString("generation") == event.generation
        }

        fun event(intent: Intent): CallEvent? = try {
            // Returns null when the extra is missing or when its JSON or event fails to parse.
            CallEvent.parse(JSONObject(intent.getStringExtra(EVENT)!!))
        } catch (_: Exception) { null }

        fun openIntent(context: Context, event: CallEvent, accept: Boolean): Intent =
            Intent(context, CommunicationActivity::class.java).putExtra(EVENT, event.json().toString())
                .putExtra("accept", accept)
    }
}
