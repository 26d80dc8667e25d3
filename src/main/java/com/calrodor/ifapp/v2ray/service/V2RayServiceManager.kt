/*
 * Runs the core for whichever service last registered its ServiceControl. The VPN service calls
 * setServiceControl on creation, startV2rayPoint on start and stopV2rayPoint on destruction. Only
 * a soft reference to the service is held, and every other member returns quietly once it has been
 * cleared. While the core runs, mMsgReceiver handles service-action broadcasts: message 1 is
 * answered with 11 or 12 depending on whether the core runs, and message 4 stops the service.
 */
package com.calrodor.ifapp.v2ray.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.calrodor.ifapp.v2ray.util.AngConfigManager
import com.calrodor.ifapp.v2ray.util.MessageUtil
import com.calrodor.ifapp.v2ray.util.V2rayConfigUtil
import java.lang.ref.SoftReference
import libv2ray.V2RayPoint

/**
 * Runs the core for the service that registered itself, and answers the service messages.
 */
object V2RayServiceManager {
    private const val NOTIFICATION_ID = 1
    private const val NOTIFICATION_CHANNEL = "V2RAY_SERVICE"

    /**
     * Null until a service registers. Because the reference is soft, the manager does not by
     * itself keep the service reachable.
     */
    private var serviceControl: SoftReference<ServiceControl>? = null
    /**
     * The core calls this lambda when it starts. It looks up serviceControl at call time, so it
     * reaches whichever service registered last.
     */
    private val v2rayPoint = V2RayPoint { serviceControl?.get()?.startService() }

    fun setServiceControl(control: SoftReference<ServiceControl>) {
        serviceControl = control
    }

    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val control = serviceControl?.get() ?: return
            // A missing extra reads as 0 and matches neither case.
            when (intent?.getIntExtra("key", 0)) {
                1 -> MessageUtil.sendMsg2UI(control.getService(), if (v2rayPoint.isRunning) 11 else 12, "")
                4 -> control.stopService()
            }
        }
    }

    /**
     * Imports the share link, builds the core config and runs the core: 31 on success, else 32
     * and the service stops.
     */
    fun startV2rayPoint(config: String) {
        // With no registered service there is nothing to report to or stop.
        val control = serviceControl?.get() ?: return
        val service = control.getService()
        // A second start while the core runs is ignored, so mMsgReceiver is never registered
        // twice.
        if (v2rayPoint.isRunning) return
        // Failures in import, config building or runLoop are only logged here. The isRunning check
        // below decides the outcome, so a bad link ends in 32 and a stopped service.
        try {
            val server = AngConfigManager.importConfig(config) ?: throw IllegalArgumentException("import fail")
            val result = V2rayConfigUtil.getV2rayConfig(service, server)
            check(result.status) { "config fail" }
            v2rayPoint.configureFileContent = result.content
            v2rayPoint.runLoop()
        } catch (e: Exception) {
            Log.e("V2RayServiceManager", "startV2rayPoint failed", e)
        }
        // The test is on the running state, not on exceptions. A runLoop that returns without the
        // core running also ends here.
        if (!v2rayPoint.isRunning) {
            MessageUtil.sendMsg2UI(service, 32, "")
            control.stopService()
            return
        }
        // Registered only after a successful start, which matches the isRunning guard in
        // stopV2rayPoint. RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
        ContextCompat.registerReceiver(service, mMsgReceiver, IntentFilter("com.calrodor.ifapp.action.service"), ContextCompat.RECEIVER_NOT_EXPORTED)
        MessageUtil.sendMsg2UI(service, 31, "")
        showNotification(service)
    }

    fun stopV2rayPoint() {
        val service = serviceControl?.get()?.getService() ?: return
        // stopService and then onDestroy both call this method. The second call finds the core
        // stopped and returns before unregisterReceiver runs a second time.
        if (!v2rayPoint.isRunning) return
        v2rayPoint.stopLoop()
        service.unregisterReceiver(mMsgReceiver)
        MessageUtil.sendMsg2UI(service, 41, "")
        // Removes the notification that showNotification posted.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    private fun showNotification(service: Service) {
        val manager = NotificationManagerCompat.from(service)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("V2Ray").build()
        )
        val notification = NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("V2Ray")
            .setContentText("running")
            .setOngoing(true)
            .build()
        // NOTIFICATION_ID is the same on every start, so a later start replaces the notification
        // instead of adding one.
        service.startForeground(NOTIFICATION_ID, notification)
    }
}
