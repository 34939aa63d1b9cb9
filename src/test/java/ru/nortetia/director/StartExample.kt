package ru.nortetia.director

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StandInPortal

/** Starts the app as Android would, against the stand-in portal, and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() = StandInPortal().use {
        println(Robolectric.buildActivity(MainActivity::class.java).setup().get().texts())
    }
}
