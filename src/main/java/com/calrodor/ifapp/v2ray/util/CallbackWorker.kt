package com.calrodor.ifapp.v2ray.util

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Enqueued by scheduleTask; when its delay is up it tells V2rayModule's callBackReceiver.
 */
class CallbackWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val intent = Intent("com.calrodor.ifapp.CALLBACK_ACTION")
        // The package keeps the broadcast inside this app. The work always succeeds, so it is
        // never retried.
        intent.`package` = applicationContext.packageName
        applicationContext.sendBroadcast(intent)
        return Result.success()
    }
}
