package ru.nortetia.director

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, its clock kept near real time, until [condition] holds, for at most ten seconds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** Every view of the screen, depth first. */
fun Activity.views(): List<View> {
    fun walk(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())
    return walk(window.decorView)
}

/** The text that the screen shows, a line a view. */
fun Activity.texts() = views().filterIsInstance<TextView>().joinToString("\n") { it.text.ifEmpty { it.hint ?: "" }.toString() }

fun Activity.tap(label: String) = views().filterIsInstance<TextView>().first { it.text == label }.performClick()
