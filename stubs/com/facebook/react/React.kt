// Stand-in for React Native's package and activity types; ReactActivity is a plain Activity here.
package com.facebook.react

import android.app.Activity
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

/**
 * A plain Activity that shows no React Native view.
 */
open class ReactActivity : Activity()
