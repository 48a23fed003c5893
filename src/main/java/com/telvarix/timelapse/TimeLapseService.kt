/*
 * Runs a foreground service that keeps the back camera bound to its own lifecycle and saves JPEGs
 * into a "timelapse" folder. It captures either on a repeating main-thread Handler tick or once a
 * day from an exact alarm that comes back through onStartCommand. onCreate loads settings, and the
 * first start command promotes the service, takes a wake lock, and starts the web server and
 * watchdog before calling startCamera. Once the camera is bound, startCaptureSchedule runs a
 * second later. Before each tick or alarm capture, settingsChanged is checked, and a set flag
 * reloads settings and rebuilds the schedule instead of taking that photo. Three failed captures
 * in a row unbind the camera and bind it again.
 */
package com.telvarix.timelapse

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The service is its own LifecycleOwner, so the CameraX binding follows it: the camera can open
 * once onStartCommand moves the state to STARTED, and it is released when onDestroy moves it to
 * DESTROYED.
 */
class TimeLapseService : Service(), LifecycleOwner {

    companion object {
        const val TAG = "TimeLapseService"
        const val CHANNEL_ID = "timelapse_channel"
        const val NOTIFICATION_ID = 1
        const val ALARM_REQUEST_CODE = 1001
        const val WEB_SERVER_PORT = 8080
        /**
         * This many back-to-back failed saves, counted in onError and reset by any success, make
         * the camera rebuild.
         */
        const val MAX_CONSECUTIVE_FAILURES = 3

        @Volatile var isRunning = false
        /**
         * Holds the epoch millis of the next planned capture, or 0 when none; it is written only
         * through setNextCaptureTime so the prefs copy stays in step.
         */
        @Volatile var nextCaptureTimeMillis: Long = 0L
        /**
         * When true at an interval tick or alarm capture, this is cleared, settings are reloaded
         * and the schedule is rebuilt in place of that photo.
         */
        @Volatile var settingsChanged = false
    }

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var lifecycleRegistry: LifecycleRegistry
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    private var imageCapture: ImageCapture? = null
    /**
     * Becomes true only after bindToLifecycle succeeds; an alarm intent arriving while it is false
     * skips the capture branch and is handled like an ordinary start.
     */
    private var cameraReady = false
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var outputDir: File
    private var webServer: WebServer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private lateinit var prefs: SharedPreferences
    private var photoCount = 0
    /**
     * Reset to 0 by each successful save and whenever a rebuild is triggered.
     */
    private var consecutiveFailures = 0

    // Settings — loaded from SharedPreferences
    private var captureMode = "interval"       // "interval"; anything else means daily
    private var intervalMs = 5000L
    private var scheduledTime = "06:00"

    override fun onCreate() {
        super.onCreate()
        lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        cameraExecutor = Executors.newSingleThreadExecutor()
        // getExternalFilesDir(null) is app-specific storage; mkdirs does nothing harmful when the
        // folder already exists.
        outputDir = File(getExternalFilesDir(null), "timelapse")
        outputDir.mkdirs()
        prefs = getSharedPreferences("timelapse_prefs", Context.MODE_PRIVATE)
        loadSettings()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handle alarm-triggered single capture in daily mode
        if (intent?.action == AlarmReceiver.ACTION_CAPTURE && cameraReady) {
            Log.d(TAG, "Alarm triggered capture")
            // Settings saved since the last capture apply from this one on, as in interval mode.
            if (settingsChanged) {
                settingsChanged = false
                loadSettings()
                startCaptureSchedule()
                return START_STICKY
            }
            takePhoto()
            // An exact alarm fires once, so it is re-armed after every capture; because the
            // scheduled minute has normally just passed, the new target lands on the next day.
            scheduleDailyAlarm() // reschedule for tomorrow
            return START_STICKY
        }

        // Setup runs once per running instance; later start commands from the watchdog, task
        // removal, or alarms before the camera is ready just return START_STICKY.
        if (!isRunning) {
            createNotificationChannel()
            val notification = buildNotification("Starting time lapse...")
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
            isRunning = true
            prefs.edit().putBoolean("was_running", true).commit()
            acquireWakeLock()
            startWebServer()
            WatchdogWorker.schedule(this)

            // The state must be STARTED before startCamera so bindToLifecycle can open the camera
            // as soon as it binds.
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
            startCamera()
        }
        return START_STICKY
    }

    // Called when the user swipes the app from the recents screen;
    // requests a restart of the service.
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.w(TAG, "Task removed — requesting restart")
        try {
            val restartIntent = Intent(applicationContext, TimeLapseService::class.java)
            // A foreground start can throw when the system does not allow one; the catch keeps
            // onTaskRemoved from crashing the process.
            ContextCompat.startForegroundService(applicationContext, restartIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to self-restart on task removal", e)
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Clearing isRunning lets a later start command run the full setup again.
        isRunning = false
        cameraReady = false
        setNextCaptureTime(0L)
        // Also drops the delayed schedule start and a pending camera rebuild.
        handler.removeCallbacksAndMessages(null)
        cancelDailyAlarm()
        releaseWakeLock()
        stopWebServer()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        // shutdown lets an already queued save callback finish but accepts no new tasks.
        cameraExecutor.shutdown()
        // Unbinding happens in a listener on the main executor, so it can run after
        // super.onDestroy has returned.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try { providerFuture.get().unbindAll() } catch (e: Exception) {
                Log.e(TAG, "Error unbinding camera", e)
            }
        }, ContextCompat.getMainExecutor(this))
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // --- Settings ---

    private fun loadSettings() {
        // The fallback covers a stored null; any mode string other than "interval" is treated as
        // daily by startCaptureSchedule.
        captureMode = prefs.getString("capture_mode", "interval") ?: "interval"
        intervalMs = prefs.getLong("interval_ms", 5000L)
        scheduledTime = prefs.getString("scheduled_time", "06:00") ?: "06:00"
        Log.d(TAG, "Settings: mode=$captureMode, interval=${intervalMs}ms, scheduled=$scheduledTime")
    }

    private fun setNextCaptureTime(millis: Long) {
        nextCaptureTimeMillis = millis
        prefs.edit().putLong("next_capture_ms", millis).apply()
    }

    // --- Camera Lifecycle ---

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()
                // unbindAll comes first so a rebuild does not leave an earlier ImageCapture bound
                // beside the new one.
                cameraProvider.unbindAll()

                // A fresh use case is built each time; takePhoto reads this field, and while it is
                // null it restarts the camera instead of capturing.
                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()

                cameraProvider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    imageCapture
                )

                cameraReady = true
                Log.d(TAG, "Camera started successfully")

                // Give the camera hardware a moment to stabilize before first capture
                handler.postDelayed({ startCaptureSchedule() }, 1000)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start camera", e)
                // Releases the wake lock and notification; the watchdog starts the service again.
                stopSelf()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun startCaptureSchedule() {
        // Always clean up previous state first
        handler.removeCallbacks(intervalRunnable)
        cancelDailyAlarm()

        if (captureMode == "interval") {
            Log.d(TAG, "Starting interval mode: every ${intervalMs}ms")
            updateNotification("Interval: every ${intervalMs / 1000}s")
            // handler.post runs the first tick at once, so for a moment the stored time is ahead.
            // For example, with intervalMs=5000 the first photo is taken immediately while the
            // shown next time is 5 s away, then the tick overwrites it with now+5000.
            setNextCaptureTime(System.currentTimeMillis() + intervalMs)
            handler.post(intervalRunnable)
        } else {
            // Daily mode
            Log.d(TAG, "Starting daily mode: at $scheduledTime")

            // Take first photo now
            takePhoto()

            // Schedule exact alarm for the daily time
            scheduleDailyAlarm()
        }
    }

    // --- Interval Mode ---

    private val intervalRunnable = object : Runnable {
        // Each tick captures and then re-posts itself intervalMs later; saving runs on
        // cameraExecutor, so the spacing does not include save time.
        override fun run() {
            // Hot-reload: if settings changed while running, restart the schedule
            if (settingsChanged) {
                settingsChanged = false
                loadSettings()
                // Removes any other queued copy before startCaptureSchedule posts a fresh one.
                handler.removeCallbacks(this)
                startCaptureSchedule()
                return
            }
            takePhoto()
            val now = System.currentTimeMillis()
            setNextCaptureTime(now + intervalMs)
            handler.postDelayed(this, intervalMs)
        }
    }

    // --- Daily Mode ---

    private fun scheduleDailyAlarm() {
        // The "HH:mm" text is parsed with fallbacks: "07:30" gives 7 and 30, "abc" gives 6 and 0,
        // and "9" gives 9 and 0.
        val parts = scheduledTime.split(":")
        val hour = parts.getOrNull(0)?.toIntOrNull() ?: 6
        val minute = parts.getOrNull(1)?.toIntOrNull() ?: 0

        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)

            // If the time has already passed today, schedule for tomorrow
            if (!after(now)) {
                // An exact match counts as passed: at 06:00:00.000 with target 06:00, after() is
                // false, so the alarm goes to 06:00 the next day.
                add(Calendar.DAY_OF_MONTH, 1)
            }
        }

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val captureIntent = Intent(this, AlarmReceiver::class.java).apply {
            action = AlarmReceiver.ACTION_CAPTURE
        }
        // The request code, action and component match cancelDailyAlarm, so both refer to one
        // PendingIntent, and setting an alarm for it replaces any earlier one instead of stacking.
        val pendingIntent = PendingIntent.getBroadcast(
            this, ALARM_REQUEST_CODE, captureIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // When exact-alarm permission is missing, this throws SecurityException; no alarm is set,
        // nextCaptureTimeMillis is left unchanged and only the notification reports it.
        try {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                target.timeInMillis,
                pendingIntent
            )
            setNextCaptureTime(target.timeInMillis)

            // Integer division truncates: a target 5 h 42 m 30 s away prints "5h 42m", with
            // minutes taken mod 60 of the total minutes.
            val hoursUntil = (target.timeInMillis - now.timeInMillis) / 3600000
            val minsUntil = ((target.timeInMillis - now.timeInMillis) / 60000) % 60
            Log.d(TAG, "Daily alarm set for $scheduledTime (in ${hoursUntil}h ${minsUntil}m)")
            updateNotification("Daily at $scheduledTime (next in ${hoursUntil}h ${minsUntil}m)")
        } catch (e: SecurityException) {
            Log.e(TAG, "Cannot schedule exact alarm", e)
            updateNotification("Error: exact alarm permission needed")
        }
    }

    private fun cancelDailyAlarm() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val captureIntent = Intent(this, AlarmReceiver::class.java).apply {
            action = AlarmReceiver.ACTION_CAPTURE
        }
        // Building an equal PendingIntent is enough for cancel to match the one set in
        // scheduleDailyAlarm.
        val pendingIntent = PendingIntent.getBroadcast(
            this, ALARM_REQUEST_CODE, captureIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
    }

    // --- Capture ---

    private fun takePhoto() {
        // The field is read once into a local so the null check smart-casts for takePicture.
        val capture = imageCapture
        // Self-heal: if the camera is not set up, attempt to restart it
        // rather than silently dropping this capture.
        if (capture == null) {
            Log.w(TAG, "takePhoto called but camera not ready — attempting to restart camera")
            startCamera()
            return
        }

        // The yyyyMMdd_HHmmss pattern in the device time zone makes the names sort in capture
        // order.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val filename = "IMG_${timestamp}.jpg"
        val photoFile = File(outputDir, filename)

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        // The callbacks run on cameraExecutor, not the main thread, which is why the rebuild below
        // is posted to handler.
        capture.takePicture(
            outputOptions,
            cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    photoCount++
                    consecutiveFailures = 0
                    Log.d(TAG, "Photo saved: ${photoFile.absolutePath} (total: $photoCount)")
                    // In daily mode the notification keeps the countdown text set by
                    // scheduleDailyAlarm.
                    if (captureMode == "interval") {
                        updateNotification("Photos: $photoCount | Every ${intervalMs / 1000}s")
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    consecutiveFailures++
                    Log.e(TAG, "Photo capture failed (#$consecutiveFailures): ${exception.message}", exception)
                    // After repeated failures, rebuild the camera so the next
                    // capture attempt can succeed.
                    if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                        Log.w(TAG, "Too many failures — rebuilding camera")
                        consecutiveFailures = 0
                        handler.post {
                            // Clearing imageCapture makes any takePhoto that runs before the
                            // rebuild finishes call startCamera itself.
                            cameraReady = false
                            imageCapture = null
                            startCamera()
                        }
                    }
                }
            }
        )
    }

    private fun startWebServer() {
        try {
            // If the server fails to start, the error is only logged, so capturing carries on
            // without it.
            webServer = WebServer(this, WEB_SERVER_PORT).apply {
                start()
            }
            Log.d(TAG, "Web server started on port $WEB_SERVER_PORT")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start web server", e)
        }
    }

    private fun stopWebServer() {
        webServer?.stop()
        webServer = null
    }

    private fun acquireWakeLock() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off so the Handler ticks keep
        // firing; it has no timeout and is released only in onDestroy.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "TimeLapse::CaptureWakeLock"
        ).apply { acquire() }
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            // The isHeld check avoids the exception that release throws on a lock that is not
            // held.
            if (it.isHeld) it.release()
        }
        wakeLock = null
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW shows the ongoing notification without sound; creating a channel with an
        // existing ID again is allowed.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "TimeLapse Capture",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows when time lapse is recording"
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        // Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent.
        val intent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("TimeLapse Camera")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentIntent(intent)
            .setOngoing(true)
            .build()
    }

    /**
     * Posting again under NOTIFICATION_ID replaces the foreground notification's text in place.
     */
    private fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, buildNotification(text))
    }
}
