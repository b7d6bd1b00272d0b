/*
 * Runs the daemon under a foreground service. Each start command first makes sure
 * RuntimeController is initialised. It then either stops the daemon, when the intent carries the
 * stop action, or posts an ongoing notification and launches the daemon on its own thread. The
 * notification's stop button sends that same stop action back to this service, so onStartCommand
 * handles both starting and stopping.
 */
package com.sellatia.agent.runtime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.sellatia.agent.R
import kotlin.concurrent.thread

/**
 * Foreground service that owns the daemon process lifecycle. Starting it
 * launches the daemon through [RuntimeController]; the stop action shuts it down.
 */
class DaemonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        RuntimeController.init(applicationContext)
        // A stop intent skips goForeground, so stopping never posts the notification again.
        if (intent?.action == ACTION_STOP) {
            RuntimeController.stop { }
            // With START_NOT_STICKY the system does not recreate the service after killing it, so
            // only a new start() launches the daemon again.
            return START_NOT_STICKY
        }
        goForeground()
        // launch() calls DaemonProcess.start synchronously, so it runs on its own thread and not
        // the main thread; it returns at once if start() left no credentials pending.
        thread(name = "llai-runtime-start") { RuntimeController.launch() }
        return START_NOT_STICKY
    }

    private fun goForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.daemon_channel),
            NotificationManager.IMPORTANCE_LOW,
        )
        channel.setShowBadge(false)
        nm.createNotificationChannel(channel)
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        // content stays null when the package has no launch activity, and the notification then
        // has no tap action.
        val content = launch?.let {
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        // The stop action is delivered to this service's onStartCommand, which stops the daemon
        // through RuntimeController.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, DaemonService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("LLAi Agent")
            .setContentText(getString(R.string.daemon_running))
            .setOngoing(true)
            .setContentIntent(content)
            .addAction(Notification.Action.Builder(null, getString(R.string.daemon_stop), stop).build())
            .build()
        // On Q and later the overload that takes a foreground service type is used with the data
        // sync type; earlier versions only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "llai-runtime"
        private const val NOTIFICATION_ID = 4101
        /**
         * Compared in onStartCommand and set on the notification's stop intent.
         */
        private const val ACTION_STOP = "com.sellatia.agent.runtime.STOP"
    }
}
