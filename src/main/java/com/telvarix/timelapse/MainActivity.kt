/*
 * Sets up the app's single screen and shows the state of the time-lapse service. On creation it
 * asks for runtime permissions, exact-alarm access and a battery-optimization exemption, schedules
 * the watchdog, and starts the service if permissions are already granted. While the activity is
 * resumed, a background timer calls updateUI once per second. Each refresh reads the service's
 * running state from ActivityManager, counts files in the capture folder, reads the next capture
 * time from the service or from shared preferences, and builds the web UI address from the
 * device's IPv4 address.
 */
package com.telvarix.timelapse

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        const val TAG = "MainActivity"
    }

    private lateinit var statusText: TextView
    private lateinit var countText: TextView
    private lateinit var nextPhotoText: TextView
    private lateinit var urlText: TextView
    private lateinit var toggleButton: Button

    /**
     * Mirrors the last ActivityManager check; updateNextPhoto and updateUrl read it, so updateUI
     * sets it before calling them.
     */
    private var isRunning = false
    private var updateTimer: java.util.Timer? = null

    /**
     * Android 13+ needs notification and image-read permissions; older versions use the storage
     * read permission instead.
     */
    private val requiredPermissions = buildList {
        add(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
            add(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }.toTypedArray()

    /**
     * Registered as a property initializer so registration happens before the activity is started.
     * Only a denial changes the UI; a full grant does nothing here.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        if (perms.values.any { !it }) statusText.text = "Camera permission is required"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusText    = findViewById(R.id.statusText)
        countText     = findViewById(R.id.countText)
        nextPhotoText = findViewById(R.id.nextPhotoText)
        urlText       = findViewById(R.id.urlText)
        toggleButton  = findViewById(R.id.toggleButton)

        // The request is asynchronous, so the checks later in onCreate still see the permissions
        // as they were before the dialog.
        if (!hasPermissions()) permissionLauncher.launch(requiredPermissions)

        // Exact alarms need explicit user opt-in on Android 12+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = getSystemService(AlarmManager::class.java)
            if (!am.canScheduleExactAlarms()) {
                // Opens the system settings screen without waiting for a result.
                startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
            }
        }

        // Request battery-optimization exemption.
        promptIgnoreBatteryOptimizations()

        // Schedule the watchdog worker.
        WatchdogWorker.schedule(this)

        // Auto-start the recording service as soon as the app opens.
        if (hasPermissions() && !isServiceRunning()) {
            // On a first launch without grants, the service is not started here.
            Log.d(TAG, "Auto-starting service on app launch")
            ContextCompat.startForegroundService(this, Intent(this, TimeLapseService::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume because the service may have started or stopped while the
        // activity was in the background.
        isRunning = isServiceRunning()
        updateUI()
        startUIUpdates()
    }

    override fun onPause() {
        super.onPause()
        stopUIUpdates()
    }

    @SuppressLint("BatteryLife")
    private fun promptIgnoreBatteryOptimizations() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Already exempt, so no settings screen is shown.
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Could not launch battery-optimization settings", e)
        }
    }

    private fun hasPermissions() = requiredPermissions.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    @Suppress("DEPRECATION")
    private fun isServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE means no cap on the list size. A null result counts as not running.
        return manager.getRunningServices(Int.MAX_VALUE)
            ?.any { it.service.className == TimeLapseService::class.java.name }
            ?: false
    }

    private fun updateUI() {
        // Checked again on every tick, so the button and status follow the service within about a
        // second.
        isRunning = isServiceRunning()
        toggleButton.text = if (isRunning) "Running" else "Starting…"
        statusText.text   = if (isRunning) "● Recording" else "Ready"
        statusText.setTextColor(ContextCompat.getColor(this,
            if (isRunning) android.R.color.holo_red_light
            else android.R.color.darker_gray
        ))
        updatePhotoCount()
        updateNextPhoto()
        updateUrl()
    }

    private fun updatePhotoCount() {
        val dir   = File(getExternalFilesDir(null), "timelapse")
        // Every entry in the folder is counted. A missing folder or a null listing gives 0.
        val count = if (dir.exists()) dir.listFiles()?.size ?: 0 else 0
        countText.text = "Photos taken: $count"
    }

    private fun updateNextPhoto() {
        // Prefer the live value from the service; fall back to the persisted value.
        val nextMs = TimeLapseService.nextCaptureTimeMillis.takeIf { it > 0 }
            ?: getSharedPreferences("timelapse_prefs", MODE_PRIVATE)
                .getLong("next_capture_ms", 0L)

        // The text is cleared when the service is not running or no capture time is known.
        if (!isRunning || nextMs <= 0L) {
            nextPhotoText.text = ""
            return
        }

        val remainMs = nextMs - System.currentTimeMillis()
        val nextDate = Date(nextMs)

        val todayCal = java.util.Calendar.getInstance()
        val nextCal  = java.util.Calendar.getInstance().apply { timeInMillis = nextMs }
        // Cloned so that adding a day does not move todayCal.
        val tomorrowCal = (todayCal.clone() as java.util.Calendar).apply {
            add(java.util.Calendar.DAY_OF_MONTH, 1)
        }

        // For example, at 23:50 with the next capture at 00:10 the next day, the label is
        // "Tomorrow"; anything later falls back to a date such as "Fri 3 May".
        val dayLabel = when {
            isSameDay(todayCal, nextCal)    -> "Today"
            isSameDay(tomorrowCal, nextCal) -> "Tomorrow"
            else -> SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(nextDate)
        }
        val timeLabel = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(nextDate)

        // Once the capture time has passed, only the day and time are shown, without a countdown.
        val countdown = if (remainMs > 0) " (${formatCountdown(remainMs)})" else ""

        nextPhotoText.text = "Next photo: $dayLabel $timeLabel$countdown"
    }

    /**
     * Year and day-of-year together give the right answer across year ends, because adding a day
     * to 31 December moves tomorrowCal into the next year.
     */
    private fun isSameDay(a: java.util.Calendar, b: java.util.Calendar): Boolean =
        a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR) &&
        a.get(java.util.Calendar.DAY_OF_YEAR) == b.get(java.util.Calendar.DAY_OF_YEAR)

    /**
     * Example: 3,725,000 ms is 3725 s, so h=1, m=2, s=5, giving "in 1h 2m". 65,000 ms gives "in 1m
     * 5s". Under one second gives "in 0s".
     */
    private fun formatCountdown(ms: Long): String {
        val totalSec = ms / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return when {
            h > 0 -> "in ${h}h ${m}m"
            m > 0 -> "in ${m}m ${s}s"
            else  -> "in ${s}s"
        }
    }

    private fun updateUrl() {
        if (isRunning) {
            val ip = getLocalIpAddress()
            urlText.text = if (ip != null) "Web UI: http://$ip:${TimeLapseService.WEB_SERVER_PORT}"
                           else "Connect to Wi-Fi to access Web UI"
        } else {
            urlText.text = ""
        }
    }

    private fun getLocalIpAddress(): String? {
        try {
            // Returns the first non-loopback IPv4 address in enumeration order, without checking
            // the interface type.
            NetworkInterface.getNetworkInterfaces().asSequence().forEach { iface ->
                iface.inetAddresses.asSequence().forEach { addr ->
                    if (!addr.isLoopbackAddress && addr is Inet4Address)
                        return addr.hostAddress
                }
            }
        } catch (e: Exception) { }
        // Also reached when enumeration throws, because the catch block is empty.
        return null
    }

    // Refresh the UI every second.
    private fun startUIUpdates() {
        // The old timer is cancelled first, so two timers never refresh at the same time.
        updateTimer?.cancel()
        updateTimer = java.util.Timer().also { t ->
            t.scheduleAtFixedRate(object : java.util.TimerTask() {
                // TimerTask runs on the timer's own thread, so view updates are posted to the UI
                // thread.
                override fun run() { runOnUiThread { updateUI() } }
            }, 0, 1000)
        }
    }

    private fun stopUIUpdates() {
        // Cleared so the next onResume creates a new Timer; a cancelled Timer cannot be scheduled
        // again.
        updateTimer?.cancel()
        updateTimer = null
    }
}
