/*
 * Stores per-server delay results as JSON in the SERVER_AFF MMKV store, keyed by guid. Encoding
 * reads the existing record first, so its other fields are kept; a missing record starts from
 * defaults.
 */
package com.calrodor.ifapp.v2ray.util

import com.calrodor.ifapp.v2ray.dto.ServerAffiliationInfo
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

object MmkvManager {

    private fun serverAffStorage() = MMKV.mmkvWithID("SERVER_AFF")

    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? {
        val json = serverAffStorage().decodeString(guid) ?: return null
        return Gson().fromJson(json, ServerAffiliationInfo::class.java)
    }

    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        val aff = decodeServerAffiliationInfo(guid) ?: ServerAffiliationInfo()
        aff.testDelayMillis = testResult
        serverAffStorage().encode(guid, Gson().toJson(aff))
    }
}
