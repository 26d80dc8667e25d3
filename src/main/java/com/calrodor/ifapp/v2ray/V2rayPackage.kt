/*
 * Registers V2rayModule with React Native; the module starts listening for broadcasts as soon as
 * it is created, before the list is returned.
 */
package com.calrodor.ifapp.v2ray

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class V2rayPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val module = V2rayModule(reactContext)
        module.startListenBroadcast()
        return listOf(module)
    }
}
