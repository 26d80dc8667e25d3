/*
 * Turns a ServerConfig into the JSON the core runs, wrapped in Result. Any exception gives status
 * false and empty content, which startV2rayPoint rejects through its check.
 */
package com.calrodor.ifapp.v2ray.util

import android.content.Context
import android.util.Log
import com.calrodor.ifapp.v2ray.dto.ServerConfig
import com.google.gson.Gson

object V2rayConfigUtil {

    data class Result(val status: Boolean, val content: String)

    /**
     * Builds the core's config JSON: a local SOCKS inbound and an outbound for the server.
     */
    fun getV2rayConfig(context: Context, config: ServerConfig): Result = try {
        /**
         * A non-null id selects the vnext form, which vmess and vless links fill. Otherwise the
         * servers form with password and method is used, which trojan and shadowsocks fill. Gson's
         * default drops null map values, so absent fields are left out rather than written as
         * null.
         */
        val settings = if (config.id != null) {
            val user = if (config.protocol == "vmess") {
                mapOf("id" to config.id, "alterId" to config.alterId, "security" to config.security)
            } else {
                mapOf("id" to config.id, "encryption" to config.security, "flow" to config.flow)
            }
            mapOf("vnext" to listOf(mapOf("address" to config.address, "port" to config.port, "users" to listOf(user))))
        } else {
            mapOf("servers" to listOf(mapOf("address" to config.address, "port" to config.port,
                "password" to config.password, "method" to config.security)))
        }
        val stream = mutableMapOf<String, Any?>("network" to config.network, "security" to config.streamSecurity)
        if (config.streamSecurity == "tls") {
            // The TLS server name falls back from sni to host to address. For example, a vless
            // link with security=tls and no sni gets its address.
            stream["tlsSettings"] = mapOf("serverName" to (config.sni ?: config.host ?: config.address))
        }
        if (config.network == "ws") {
            stream["wsSettings"] = mapOf("path" to config.path, "headers" to mapOf("Host" to config.host))
        }
        val v2rayConfig = mapOf(
            "log" to mapOf("loglevel" to "warning"),
            "inbounds" to listOf(mapOf("tag" to "socks", "listen" to "127.0.0.1", "port" to 10808,
                "protocol" to "socks", "settings" to mapOf("udp" to true))),
            "outbounds" to listOf(
                mapOf("tag" to "proxy", "protocol" to config.protocol, "settings" to settings, "streamSettings" to stream),
                mapOf("tag" to "direct", "protocol" to "freedom")
            )
        )
        Result(true, Gson().toJson(v2rayConfig))
    } catch (e: Exception) {
        Log.e("V2rayConfigUtil", "getV2rayConfig failed", e)
        Result(false, "")
    }
}
