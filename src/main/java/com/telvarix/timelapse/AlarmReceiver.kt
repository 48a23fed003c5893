/*
 * Turns a broadcast carrying the capture action into a foreground start of TimeLapseService,
 * passing that same action on in the service intent.
 */
package com.telvarix.timelapse

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

// Receives the daily capture alarm and forwards it to the time-lapse service.
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action == ACTION_CAPTURE) {
            Log.d(TAG, "Daily capture alarm fired")
            val serviceIntent = Intent(context, TimeLapseService::class.java).apply {
                action = ACTION_CAPTURE
            }
            // A foreground start lets the service keep running after this receiver returns.
            ContextCompat.startForegroundService(context, serviceIntent)
        }
    }

    companion object {
        const val TAG = "AlarmReceiver"
        const val ACTION_CAPTURE = "com.telvarix.timelapse.ACTION_CAPTURE"
    }
}
