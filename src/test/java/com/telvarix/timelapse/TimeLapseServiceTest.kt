package com.telvarix.timelapse

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowPowerManager
import java.net.ConnectException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TimeLapseServiceTest : AppTest() {

    /** Android refuses exact alarms to an app without the permission. */
    @Implements(AlarmManager::class)
    class RefusingAlarmManager : ShadowAlarmManager() {
        @Implementation
        override fun setExactAndAllowWhileIdle(type: Int, triggerAtTime: Long, operation: PendingIntent) =
            throw SecurityException("exact alarms are not allowed")
    }

    /** A phone whose camera can't be bound. */
    @Implements(ProcessCameraProvider::class)
    class FailingCameraProvider {
        @Implementation
        fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: ImageCapture?): Unit =
            throw IllegalArgumentException("no camera")
    }

    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun daily(time: String) =
        prefs.edit().putString("capture_mode", "scheduled").putString("scheduled_time", time).commit()

    /** The minute [minutes] from now, as "HH:mm" and as a time. */
    private fun minute(minutes: Int) = Calendar.getInstance().apply {
        add(Calendar.MINUTE, minutes); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.let { SimpleDateFormat("HH:mm", Locale.US).format(it.time) to it }

    @Test
    fun startCommandSetsUpTheForegroundServiceOnce() {
        val service = startService()
        assertEquals(TimeLapseService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertNotNull(app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(TimeLapseService.CHANNEL_ID))
        assertTrue(prefs.getBoolean("was_running", false))
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        assertTrue(page("/").contains("TimeLapse Dashboard"))
        assertTrue(watchdogScheduled())

        // The camera is bound at once; the schedule starts a second later.
        host.idle(999)
        assertEquals(0L, TimeLapseService.nextCaptureTimeMillis)
        host.idle(1)
        assertTrue(TimeLapseService.nextCaptureTimeMillis > 0)

        startService()
        assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock())
    }

    @Test
    fun intervalModeCapturesAtOnceThenEveryInterval() {
        startService()
        val before = System.currentTimeMillis()
        host.idle(1000)
        val next = TimeLapseService.nextCaptureTimeMillis
        assertTrue(next - before in 5000..System.currentTimeMillis() - before + 5000)
        assertTrue(awaitPhotos(1).single().name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")))
        assertEquals(next, prefs.getLong("next_capture_ms", 0))
        await { notificationText() == "Photos: 1 | Every 5s" }
        assertEquals("Photos: 1 | Every 5s", notificationText())

        Thread.sleep(1000) // photo names are unique to the second
        host.idle(5000)
        awaitPhotos(2)
    }

    @Test
    fun dailyModeCapturesNowAndSetsTheAlarm() {
        val (time, target) = minute(120)
        daily(time)
        startService()
        host.idle(1000)
        awaitPhotos(1)
        assertEquals(target.timeInMillis, alarms.scheduledAlarms.single().triggerAtTime)
        assertEquals(target.timeInMillis, TimeLapseService.nextCaptureTimeMillis)
        assertTrue(notificationText()!!.matches(Regex("Daily at $time \\(next in (1h 59m|2h 0m)\\)")))
    }

    @Test
    fun dailyAlarmRollsToTomorrowAndReadsAnHourAlone() {
        val (time, passed) = minute(-120)
        daily(time)
        startService()
        host.idle(1000)
        passed.add(Calendar.DAY_OF_MONTH, 1)
        assertEquals(passed.timeInMillis, alarms.scheduledAlarms.single().triggerAtTime)
        host.stop()

        daily("7")
        startService()
        host.idle(1000)
        val alarm = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtTime }
        assertEquals(7, alarm.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, alarm.get(Calendar.MINUTE))
        assertTrue(alarm.timeInMillis - System.currentTimeMillis() in 1..86_400_000)
    }

    @Test
    @Config(shadows = [RefusingAlarmManager::class])
    fun dailyModeSaysWhenExactAlarmsAreRefused() {
        daily("06:00")
        startService()
        host.idle(1000)
        assertEquals("Error: exact alarm permission needed", notificationText())
        assertEquals(0L, TimeLapseService.nextCaptureTimeMillis)
    }

    @Test
    fun alarmTakesAPhotoAndSetsTheNextAlarm() {
        daily("06:00")
        startService()
        host.idle(1000)
        awaitPhotos(1)
        Thread.sleep(1000)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        host.idle()
        awaitPhotos(2)
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun alarmStartsAStoppedServiceInTheForeground() {
        daily("06:00")
        // Android refuses a plain service start from the background.
        val background = object : ContextWrapper(app) {
            override fun startService(service: Intent) = throw IllegalStateException("app is in background")
        }
        AlarmReceiver().onReceive(background, Intent(AlarmReceiver.ACTION_CAPTURE))
        host.deliverServiceStarts()
        host.idle(1000)
        awaitPhotos(1)
    }

    @Test
    fun savedSettingsApplyOnTheNextTick() {
        startService()
        host.idle(1000)
        http("POST", "/settings", "capture_mode=interval&interval_sec=10&scheduled_time=06:00")
        host.idle(5000)
        assertTrue(TimeLapseService.nextCaptureTimeMillis - System.currentTimeMillis() in 9000..10000)

        http("POST", "/settings", "capture_mode=scheduled&interval_sec=10&scheduled_time=06:00")
        host.idle(10000)
        assertEquals(1, alarms.scheduledAlarms.size)
        assertTrue(notificationText()!!.startsWith("Daily at 06:00"))

        // In daily mode they apply at the next alarm.
        http("POST", "/settings", "capture_mode=interval&interval_sec=10&scheduled_time=06:00")
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        host.idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("Interval: every 10s", notificationText())
    }

    @Test
    fun threeFailedCapturesRebuildTheCamera() {
        startService()
        // A file in the folder's place: no photo can be written.
        timelapseDir.deleteRecursively()
        timelapseDir.writeText("")
        host.idle(1000)
        host.idle(5000)
        host.idle(5000)
        // The third failure hands the rebuild to the main thread, which schedules a capture a
        // second on, before the next tick.
        await { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() <= SystemClock.uptimeMillis() + 1000 }
        timelapseDir.delete()
        timelapseDir.mkdirs()
        host.idle(1000)
        awaitPhotos(1)
    }

    @Test
    fun taskRemovalAsksForRestartAndDestroyCleansUp() {
        daily("06:00")
        val service = startService()
        host.idle(1000)
        service.onTaskRemoved(Intent())
        assertEquals(TimeLapseService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        host.stop()
        assertFalse(TimeLapseService.isRunning)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(wakeLock.isHeld)
        assertEquals(0L, TimeLapseService.nextCaptureTimeMillis)
        assertEquals(0L, prefs.getLong("next_capture_ms", -1))
        assertThrows(ConnectException::class.java) { page("/") }

        // Stopped after the camera is bound, before the schedule starts.
        startService()
        host.idle()
        host.stop()
        host.idle(2000)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(0L, TimeLapseService.nextCaptureTimeMillis)
    }

    @Test
    @Config(shadows = [FailingCameraProvider::class])
    fun serviceStopsWhenTheCameraCannotBeBound() {
        val service = startService()
        host.idle(2000)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
