/*
 * Hosts the React screen and relays the system VPN consent dialog's answer: doVpnLaunch shows the
 * dialog, and onActivityResult turns a result carrying REQUEST_CODE_VPN into a VPN_RESULT
 * broadcast with the resultCode.
 */
package com.calrodor.ifapp

import android.content.Intent
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

    /**
     * Shows the system's VPN consent; its result goes to V2rayModule as a VPN_RESULT broadcast.
     */
    fun doVpnLaunch(intent: Intent) {
        startActivityForResult(intent, REQUEST_CODE_VPN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_VPN) {
            val result = Intent("com.calrodor.ifapp.VPN_RESULT")
            // Setting the package keeps the broadcast inside this app.
            result.`package` = packageName
            result.putExtra("resultCode", resultCode)
            sendBroadcast(result)
        }
    }

    companion object {
        private const val REQUEST_CODE_VPN = 1
    }
}
