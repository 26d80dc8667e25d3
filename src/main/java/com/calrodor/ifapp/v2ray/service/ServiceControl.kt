/*
 * Operations a proxy service exposes to its manager: access, start, stop and socket protection.
 */
package com.calrodor.ifapp.v2ray.service

import android.app.Service

interface ServiceControl {
    fun getService(): Service
    fun startService()
    fun stopService()
    fun vpnProtect(socket: Int): Boolean
}
