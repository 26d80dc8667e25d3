package com.calrodor.ifapp.v2ray.util

import android.content.Context

object Utils {

    /**
     * Asks the running service, if any, to stop (message 4).
     */
    fun stopVService(context: Context) {
        // This is heard only while the core runs, since the receiver is registered only then.
        MessageUtil.sendMsg2Service(context, 4, "")
    }
}
