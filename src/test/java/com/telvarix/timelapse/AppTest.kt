package com.telvarix.timelapse

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The app in its host for one test: WorkManager's workers never run by themselves here. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val host = Host()
    val app get() = host.app
    val prefs get() = app.getSharedPreferences("timelapse_prefs", 0)
    val timelapseDir get() = File(app.getExternalFilesDir(null), "timelapse")

    @Before
    fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app,
        Configuration.Builder().setExecutor { }.build())

    @After
    fun stopApp() = host.stop()

    /** Starts TimeLapseService as Android does for a start command. */
    fun startService(intent: Intent = Intent(app, TimeLapseService::class.java)): TimeLapseService {
        app.startService(intent)
        host.deliverServiceStarts()
        return host.service!!.get()
    }

    fun watchdogScheduled() = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork(WatchdogWorker.WORK_NAME).get().isNotEmpty()

    fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(TimeLapseService.NOTIFICATION_ID)?.extras?.getString(Notification.EXTRA_TEXT)

    /** Waits up to 5 s for work on the camera thread. */
    fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    /** The photos in the timelapse folder, once there are [count]. */
    fun awaitPhotos(count: Int): List<File> {
        await { photos().size >= count }
        return photos().also { assertEquals("photos: $it", count, it.size) }
    }

    fun photos() = timelapseDir.listFiles()?.sorted() ?: emptyList()
}
