/*
 * Runs the proxy core as a plain service with no VPN. Creation registers this instance with
 * V2RayServiceManager through a SoftReference. Each start command hands the intent's config string
 * to the manager, and destruction tells the manager to stop.
 */
package com.calrodor.ifapp.v2ray.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.lang.ref.SoftReference

class V2RayProxyOnlyService : Service(), ServiceControl {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        V2RayServiceManager.setServiceControl(SoftReference(this))
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as after a sticky restart, yields an empty config.
        val serverConfig = intent?.getStringExtra("config") ?: ""
        V2RayServiceManager.startV2rayPoint(serverConfig)
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        V2RayServiceManager.stopV2rayPoint()
    }

    override fun getService(): Service {
        return this
    }

    override fun startService() {
        // nothing to do
    }

    override fun stopService() {
        stopSelf()
    }

    override fun vpnProtect(socket: Int): Boolean {
        // Reports every socket as protected without acting on it.
        return true
    }


}
