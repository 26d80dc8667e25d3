/*
 * Runs delay measurements on a pool of ten threads. Each reply carries the request's id, because
 * answers can arrive out of order. The batch type is one field read when a request arrives, so a
 * 72 must come before the 7s it governs.
 */
package com.calrodor.ifapp.v2ray.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.calrodor.ifapp.v2ray.util.MessageUtil
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import libv2ray.Libv2ray

/**
 * Measures configs for V2rayModule: message 72 sets the batch type and cancels the measurements
 * under way; message 7 measures Pair(id, config) and answers 71, or 73 for the type "once".
 */
class V2RayTestService : Service() {

    /**
     * Lazy, so the pool is created on the first message.
     */
    private val realTestScope by lazy { CoroutineScope(Executors.newFixedThreadPool(10).asCoroutineDispatcher()) }
    private var type = ""

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getIntExtra("key", 0)) {
            72 -> {
                type = intent.getStringExtra("content") ?: ""
                // CoroutineScope() adds a Job when given none. This cancels every launched
                // measurement while the scope stays usable for the next batch.
                realTestScope.coroutineContext[Job]?.cancelChildren()
            }

            7 -> {
                @Suppress("UNCHECKED_CAST")
                val config = intent.getSerializableExtra("content") as Pair<String, String>
                val what = if (type == "once") 73 else 71
                realTestScope.launch {
                    val delay = Libv2ray.measureOutboundDelay(config.second)
                    // A measurement cancelled by a later 72 may still return; isActive drops its
                    // result instead of reporting it into the new batch.
                    if (isActive) {
                        MessageUtil.sendMsg2UI(this@V2RayTestService, what, Pair(config.first, delay))
                    }
                }
            }
        }
        // If the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
