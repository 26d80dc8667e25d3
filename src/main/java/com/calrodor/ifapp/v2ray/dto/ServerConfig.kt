package com.calrodor.ifapp.v2ray.dto

/**
 * A server read from a share link. id is the user id of vmess and vless, password the secret of
 * trojan and shadowsocks; security is the vmess cipher, the vless encryption or the shadowsocks
 * method.
 */
data class ServerConfig(
    val protocol: String,
    val remarks: String,
    val address: String,
    val port: Int,
    val id: String? = null,
    val password: String? = null,
    val security: String? = null,
    val alterId: Int = 0,
    val flow: String? = null,
    val network: String = "tcp",
    val streamSecurity: String = "",
    val sni: String? = null,
    val host: String? = null,
    val path: String? = null,
)

/**
 * MmkvManager stores this per guid. It is a var so that the delay can be overwritten.
 */
data class ServerAffiliationInfo(var testDelayMillis: Long = 0L)
