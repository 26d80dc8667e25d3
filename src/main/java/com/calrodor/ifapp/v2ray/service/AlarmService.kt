/*
 * Plays the system default alarm sound on a loop on its own background thread each time the
 * service is started, and releases the player when the service is destroyed. Playback and release
 * are both posted to the same handler thread, so they run in order. The looper quits safely after
 * the release is queued, so the release still runs.
 */
package com.calrodor.ifapp.v2ray.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.provider.Settings

class AlarmService : Service() {

    private var player: MediaPlayer? = null

    private val handler: Handler by lazy {
        val handlerThread = HandlerThread("MyHandlerThread")
        handlerThread.start()
        Handler(handlerThread.looper)
    }

    override fun onBind(intent: Intent?): IBinder {
        TODO("Not yet implemented")
    }

    private val playAlarm = Runnable {
        // Releases any earlier player first, so a repeated start replaces it and doesn't leave two
        // sounds looping.
        player?.release()
        // create gives null when the sound can't be played.
        player = MediaPlayer.create(applicationContext, Settings.System.DEFAULT_ALARM_ALERT_URI)
        player?.isLooping = true
        player?.start()
    }

    override fun onStartCommand(
        intent: Intent?, flags: Int, startId: Int
    ): Int {
        intent?.getStringExtra("config")
        handler.post(playAlarm)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.post { player?.release() }
        handler.looper.quitSafely()
        super.onDestroy()
    }
}
