/*
 * Sends integer-keyed messages within the app. Messages to the running service and to the UI go
 * out as package-scoped broadcasts on two actions. Messages to V2RayTestService start that service
 * with the message in its intent. Each message puts its code under key and a Serializable payload
 * under content.
 */
package com.calrodor.ifapp.v2ray.util

import android.content.Context
import android.content.Intent
import com.calrodor.ifapp.v2ray.service.V2RayTestService
import java.io.Serializable

object MessageUtil {

    fun sendMsg2Service(ctx: Context, what: Int, content: Serializable) {
        sendMsg(ctx, "com.calrodor.ifapp.action.service", what, content)
    }

    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) {
        sendMsg(ctx, "com.calrodor.ifapp.action.activity", what, content)
    }

    fun sendMsg2TestService(ctx: Context, what: Int, content: Serializable) {
        val intent = Intent(ctx, V2RayTestService::class.java)
        intent.putExtra("key", what)
        intent.putExtra("content", content)
        ctx.startService(intent)
    }

    private fun sendMsg(ctx: Context, action: String, what: Int, content: Serializable) {
        val intent = Intent(action)
        // Setting the package limits delivery to this app.
        intent.`package` = ctx.packageName
        intent.putExtra("key", what)
        intent.putExtra("content", content)
        ctx.sendBroadcast(intent)
    }
}
