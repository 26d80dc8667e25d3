// Stand-in for React Native's bridge (the host's JS engine and bridge are native-only): the types
// that the module uses, called members only. The host sets the current activity and reads the
// emitted events.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

open class ReactContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    var eventListener: (String, Any?) -> Unit = { _, _ -> }

    /**
     * getJSModule ignores its type and always returns the event emitter, unlike React Native.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getJSModule(type: Class<T>): T =
        DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> eventListener(name, data) } as T
}

class ReactApplicationContext(base: Context) : ReactContext(base)

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity: Activity? get() = reactApplicationContext.currentActivity
}

annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String)
}

class WritableMap : HashMap<String, Any?>() {
    fun putString(key: String, value: String?) {
        put(key, value)
    }
}

object Arguments {
    @JvmStatic
    fun createMap() = WritableMap()
}

class ReadableArray(private val items: List<Any?>) {
    fun toArrayList() = ArrayList(items)
}
