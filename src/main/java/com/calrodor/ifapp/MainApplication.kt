/*
 * Initializes MMKV storage when the process starts and gives WorkManager a configuration naming
 * the package as its default process.
 */
package com.calrodor.ifapp

import android.app.Application
import androidx.work.Configuration
import com.tencent.mmkv.MMKV

class MainApplication : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()
}
