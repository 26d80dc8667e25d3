package com.calrodor.ifapp.v2ray

import android.content.Context
import android.provider.Settings
import java.util.UUID

object DeviceUUIDHelper {

    /**
     * A UUID derived from ANDROID_ID or, when there is none, a random one kept in the preferences.
     */
    fun getDeviceUUID(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) {
            // This is a name-based UUID, so the same ANDROID_ID always gives the same value.
            return UUID.nameUUIDFromBytes(androidId.toByteArray()).toString()
        }
        val prefs = context.getSharedPreferences("device_uuid", Context.MODE_PRIVATE)
        // The random value is saved on the first call and returned after that.
        return prefs.getString("uuid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("uuid", it).apply() }
    }
}
