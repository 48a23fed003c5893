package com.telvarix.timelapse

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WatchdogWorkerTest : AppTest() {

    private fun runWatchdog(context: Context = app) =
        TestListenableWorkerBuilder.from(context, WatchdogWorker::class.java).build().doWork()

    @Test
    fun restartsTheServiceWhenItIsNotRunning() {
        assertEquals(Result.success(), runWatchdog())
        assertEquals(TimeLapseService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun leavesARunningServiceAloneAndRetriesARefusedStart() {
        host.reportRunning(true)
        assertEquals(Result.success(), runWatchdog())
        assertNull(shadowOf(app).nextStartedService)

        host.reportRunning(false)
        // Android refuses a foreground-service start from the background.
        val refusing = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun startForegroundService(service: Intent) = throw IllegalStateException("app is in background")
        }
        assertEquals(Result.retry(), runWatchdog(refusing))
    }
}
