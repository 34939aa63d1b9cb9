/*
 * Shows an incoming-call screen over the lock screen for a call event read from the launching
 * intent, and closes it as soon as the call stops being valid. onCreate checks the event against
 * CallService and its deadline before building any UI. The expiry runnable repeats those checks
 * every second on the main looper, and also closes the screen once a running service reports the
 * call is no longer ringing. Accept hands off to the activity from CallService.openIntent, and
 * decline closes the screen only after the service reports success.
 */
package ru.nortetia.director

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

class IncomingCallActivity : FragmentActivity() {
    private lateinit var message: TextView
    private val handler = Handler(Looper.getMainLooper())
    private var call: CallEvent? = null
    private val expiry = object : Runnable {
        override fun run() {
            val value = call
            // A missing service makes the ringing check null rather than false, so only a live
            // service can close the screen this way.
            if (value == null || !CallService.current(this@IncomingCallActivity, value) ||
                value.deadline <= SystemClock.elapsedRealtime() ||
                (CallService.instance?.isRinging(value) == false)) { finish(); return }
            // Reschedules itself once per second until a check fails or onDestroy clears the
            // handler.
            handler.postDelayed(this, 1_000)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setShowWhenLocked(true); setTurnScreenOn(true)
        // The event is stored before validation so the expiry runnable checks the same event.
        val event = CallService.event(intent); call = event
        if (event == null || !CallService.current(this, event) ||
            event.deadline <= SystemClock.elapsedRealtime()) { finish(); return }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(40,60,40,60)
            setBackgroundColor(Color.rgb(22,55,48))
        }; setContentView(root)
        root.addView(TextView(this).apply {
            text = event.title; textSize = 28f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
        })
        message = TextView(this).apply {
            text = if (event.kind == "telphin") "Входящий · имитация Телфин" else "Входящий звонок Nortetia"
            textSize = 16f; setTextColor(Color.WHITE); setPadding(0,24,0,40)
        }
        root.addView(message)
        // Converts 64 dp to pixels; for example, density 2.0 gives 128 px.
        val height = (64 * resources.displayMetrics.density).toInt()
        root.addView(Button(this).apply {
            text = "Принять"
            setOnClickListener {
                startActivity(CallService.openIntent(this@IncomingCallActivity, event, true)); finish()
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height))
        val decline = Button(this).apply { text = "Отклонить" }
        decline.setOnClickListener {
            // Without a running service, only the message changes and the screen stays open.
            val service = CallService.instance ?: return@setOnClickListener message.setText(
                "Откройте приложение для восстановления связи")
            // Disabled while the request is pending to block a repeat tap, and enabled again if
            // the service returns an error.
            decline.isEnabled = false
            service.perform("decline", event) { _, error ->
                if (error == null) finish() else { decline.isEnabled = true; message.text = error }
            }
        }
        root.addView(decline, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height))
        // The first check runs right after layout, and later checks follow at one-second
        // intervals.
        handler.post(expiry)
    }
    /**
     * Passing null removes every pending post, which stops the expiry loop.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }
}
