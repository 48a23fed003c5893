package com.telvarix.timelapse

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.content.ComponentName
import android.os.Environment
import android.os.Looper
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Plays Android's part around the app under Robolectric, and no more: starts the process, grants
 * permissions, launches MainActivity, runs the services the app starts and fires due alarms.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    var activity: ActivityController<MainActivity>? = null
    var service: ServiceController<TimeLapseService>? = null
    private var startId = 0

    /** Where the service writes its photos, and where the phone's camera keeps its own. */
    val timelapseDir get() = File(app.getExternalFilesDir(null), "timelapse")
    val dcimDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")

    /** At process start Android creates the manifest's providers: WorkManager's start-up one. */
    fun startProcess() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    fun grantPermissions() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES)

    /** Launches MainActivity and lets it resume. */
    fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }.get()

    /** The first start intent for TimeLapseService creates it; later ones reach the running one. */
    fun deliverServiceStarts() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className != TimeLapseService::class.java.name) continue
            val running = service
            if (running != null) {
                running.withIntent(intent).startCommand(0, ++startId)
            } else {
                val created = Robolectric.buildService(TimeLapseService::class.java, intent)
                service = created
                reportRunning(true)
                created.create().startCommand(0, ++startId)
            }
        }
    }

    /** What ActivityManager.getRunningServices lists. */
    fun reportRunning(running: Boolean) {
        val info = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, TimeLapseService::class.java)
        }
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setServices(if (running) listOf(info) else emptyList())
    }

    /** Fires the alarms that are due; a broadcast reaches its receiver when the looper runs. */
    fun fireDueAlarms() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.filter { it.triggerAtTime <= System.currentTimeMillis() }
            .forEach { alarms.fireAlarm(it) }
    }

    /** Runs the main looper's work due within [ms], then the service starts it asked for. */
    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        deliverServiceStarts()
    }

    /** Pauses and destroys the activity, then destroys the service. */
    fun stop() {
        activity?.pause()?.stop()?.destroy()
        activity = null
        service?.destroy()
        service = null
        reportRunning(false)
    }
}
