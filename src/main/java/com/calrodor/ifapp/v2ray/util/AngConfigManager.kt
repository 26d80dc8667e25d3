/*
 * Turns share links into ServerConfig. vmess links carry base64 JSON, while the other schemes are
 * read as URIs from their user part, host, port, query and fragment. Every parse error is thrown
 * inside importConfig's try, which logs it and returns null, so callers only check for null.
 */
package com.calrodor.ifapp.v2ray.util

import android.util.Base64
import android.util.Log
import com.calrodor.ifapp.v2ray.dto.ServerConfig
import com.google.gson.JsonParser
import java.net.URI
import java.net.URLDecoder

object AngConfigManager {

    /**
     * Reads a vmess (base64 JSON), vless, trojan or ss (SIP002) share link. Anything else, or a
     * link that can't be read, gives null.
     */
    fun importConfig(uri: String?): ServerConfig? = try {
        val link = uri.orEmpty().trim()
        when {
            link.startsWith("vmess://") -> parseVmess(link.substring(8))
            link.startsWith("vless://") || link.startsWith("trojan://") || link.startsWith("ss://") -> parseUrl(URI(link))
            else -> null
        }
    } catch (e: Exception) {
        Log.e("AngConfigManager", "importConfig failed", e)
        null
    }

    private fun parseVmess(data: String): ServerConfig {
        val json = JsonParser.parseString(decodeBase64(data)).asJsonObject
        // Empty values count as absent: a blank optional field takes its default, and a blank
        // required one throws at !!. For example, "aid":"" gives alterId 0.
        fun get(key: String) = json.get(key)?.asString?.takeIf { it.isNotEmpty() }
        return ServerConfig(
            "vmess", get("ps") ?: "", get("add")!!, get("port")!!.toInt(), id = get("id")!!,
            security = get("scy") ?: "auto", alterId = get("aid")?.toInt() ?: 0, network = get("net") ?: "tcp",
            streamSecurity = get("tls") ?: "", sni = get("sni"), host = get("host"), path = get("path")
        )
    }

    private fun parseUrl(uri: URI): ServerConfig {
        // URI reports -1 when the link has no port, which fails here.
        require(uri.port in 1..65535) { "no port" }
        // Pairs without '=' are dropped. Values are URL-decoded but keys are not, and a repeated
        // key keeps its last value.
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val user = requireNotNull(uri.userInfo) { "no user" }
        // URI keeps the brackets around an IPv6 host, so [::1] is stored as ::1.
        val server = ServerConfig(
            uri.scheme, uri.fragment ?: "", uri.host.removeSurrounding("[", "]"), uri.port,
            network = query["type"] ?: "tcp", streamSecurity = query["security"] ?: "", sni = query["sni"],
            host = query["host"], path = query["path"]
        )
        // trojan defaults stream security to tls. For ss, the user part is base64 of
        // method:password and is split at the first colon, so aes-128-gcm:pw gives method
        // aes-128-gcm and password pw. A user part with no colon throws on destructuring.
        return when (uri.scheme) {
            "vless" -> server.copy(id = user, security = query["encryption"] ?: "none", flow = query["flow"])
            "trojan" -> server.copy(password = user, streamSecurity = query["security"] ?: "tls")
            else -> decodeBase64(user).split(':', limit = 2)
                .let { (method, password) -> server.copy(protocol = "shadowsocks", security = method, password = password) }
        }
    }

    /**
     * Maps the URL-safe characters - and _ back to + and / before decoding.
     */
    private fun decodeBase64(text: String) =
        String(Base64.decode(text.replace('-', '+').replace('_', '/'), Base64.DEFAULT))
}
