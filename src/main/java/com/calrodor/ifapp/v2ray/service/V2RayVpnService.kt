/*
 * Hands the core's lifecycle to V2RayServiceManager: the service registers itself on creation,
 * passes the intent's config on each start and stops the core on destruction. As ServiceControl,
 * it builds the TUN interface when the core starts and protects the core's sockets from the VPN.
 */
package com.calrodor.ifapp.v2ray.service

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.lang.ref.SoftReference
import java.net.InetAddress

class V2RayVpnService : VpnService(), ServiceControl {

    private var mInterface: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        V2RayServiceManager.setServiceControl(SoftReference(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        V2RayServiceManager.startV2rayPoint(intent?.getStringExtra("config") ?: "")
        // Sticky: a restart with a null intent passes an empty config. That config fails to
        // import, so the manager sends 32 and stops the service.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        V2RayServiceManager.stopV2rayPoint()
    }

    override fun getService(): Service {
        return this
    }

    /**
     * Called by the core when it starts: establishes the VPN interface, or throws.
     */
    override fun startService() {
        val builder = Builder()
            .setSession("V2Ray")
            .setMtu(1500)
            .addAddress(InetAddress.getByName("26.26.26.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        mInterface = builder.establish() ?: throw IllegalStateException("VPN interface not established")
    }

    override fun stopService() {
        V2RayServiceManager.stopV2rayPoint()
        mInterface?.close()
        mInterface = null
        stopSelf()
    }

    override fun vpnProtect(socket: Int): Boolean {
        return protect(socket)
    }
}
