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
import java.net.HttpURLConnection
import java.net.URL

/** The app in its host for one test: WorkManager's workers never run by themselves here. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val host = Host()
    val app get() = host.app
    val prefs get() = app.getSharedPreferences("timelapse_prefs", 0)
    val timelapseDir get() = host.timelapseDir

    /** A new process: the service's shared state starts fresh. */
    @Before
    fun startProcess() {
        TimeLapseService.nextCaptureTimeMillis = 0L
        TimeLapseService.settingsChanged = false
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor { }.build())
    }

    @After
    fun stopApp() {
        host.stop()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    /** Starts TimeLapseService as Android does for a start command. */
    fun startService(): TimeLapseService {
        app.startService(Intent(app, TimeLapseService::class.java))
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

    /** A request to the web UI on 127.0.0.1:8080; [form] is sent url-encoded. */
    fun http(method: String, path: String, form: String? = null): Pair<HttpURLConnection, ByteArray> {
        val connection = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.instanceFollowRedirects = false
        if (form != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        val body = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection to (body?.use { it.readBytes() } ?: ByteArray(0))
    }

    fun page(path: String) = String(http("GET", path).second)

    fun photos() = timelapseDir.listFiles()?.sorted() ?: emptyList()
}
