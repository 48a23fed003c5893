package com.telvarix.timelapse

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a user would and keeps it running for -Drun.seconds (default 180), printing
 * the status screen whenever it changes. Run it as the README says; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {

    @Test
    fun run() {
        val host = Host()
        host.startProcess()
        host.grantPermissions()
        println("Timelapse photos: " + host.timelapseDir)
        println("Camera photos (DCIM/Camera): " + host.dcimDir)
        val activity = host.launch()
        val views = listOf(R.id.statusText, R.id.toggleButton, R.id.countText, R.id.nextPhotoText, R.id.urlText)
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("run.seconds") ?: "180").toLong()
        var shown = ""
        var clock = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            val now = System.currentTimeMillis()
            host.fireDueAlarms()
            host.idle(now - clock)
            clock = now
            val screen = views.joinToString(" | ") { activity.findViewById<TextView>(it).text }
            if (screen != shown) println(screen)
            shown = screen
        }
        host.stop()
    }
}
