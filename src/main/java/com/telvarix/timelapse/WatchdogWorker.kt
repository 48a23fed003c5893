/*
 * Checks through WorkManager, on a 15-minute period, whether TimeLapseService is among the running
 * services, and starts it as a foreground service when it is not. schedule enqueues a single
 * unique periodic job, so calling it on every service start leaves the first schedule in place.
 * Each doWork looks the service up by class name; a failed restart returns retry so WorkManager
 * runs it again later.
 */
package com.telvarix.timelapse

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Runs every 15 minutes via WorkManager and restarts TimeLapseService if it
 * is not running.
 */
class WatchdogWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    companion object {
        const val TAG = "WatchdogWorker"
        const val WORK_NAME = "timelapse_watchdog"

        /** Register the watchdog; an already scheduled one is kept.  Safe to call multiple times. */
        fun schedule(context: Context) {
            // 15 minutes is WorkManager's minimum periodic interval, and Constraints.NONE lets the
            // job run without network or charging conditions.
            val request = PeriodicWorkRequest.Builder(
                WatchdogWorker::class.java, 15, TimeUnit.MINUTES
            )
                .setConstraints(Constraints.NONE)   // no constraints
                .build()

            // KEEP means repeated calls from the service's startup do not reset the period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,    // keep existing scheduled work
                request
            )
            Log.d(TAG, "Watchdog scheduled (every 15 min)")
        }
    }

    override fun doWork(): Result {
        val ctx = applicationContext
        return if (isServiceAlive(ctx)) {
            Log.d(TAG, "Service alive — no action")
            Result.success()
        } else {
            Log.w(TAG, "Service DEAD — resurrecting")
            val intent = Intent(ctx, TimeLapseService::class.java)
            try {
                // The intent carries no action, so onStartCommand treats it as a plain start and
                // runs the full setup.
                ContextCompat.startForegroundService(ctx, intent)
                Result.success()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to restart service", e)
                Result.retry()
            }
        }
    }

    /**
     * getRunningServices is deprecated and on newer Android lists only the caller's own services,
     * which suffices here; a null list counts as not running.
     */
    private fun isServiceAlive(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        return am.getRunningServices(Int.MAX_VALUE)
            ?.any { it.service.className == TimeLapseService::class.java.name }
            ?: false
    }
}
