package com.calrodor.ifapp

import android.app.Activity
import android.app.Service
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.calrodor.ifapp.v2ray.V2rayModule
import com.calrodor.ifapp.v2ray.V2rayPackage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The start: does the host's part under Robolectric and plays the JavaScript side for the share
 * link given with -Dlink=.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class V2rayHostExample {

    @Test
    fun run() {
        // Run with -Dlink=<share link>. Without it the test fails at once.
        val link = System.getProperty("link") ?: error("give a share link with -Dlink=")
        val host = Host()
        println("getConfigByUri: " + host.call({ host.module.getConfigByUri(link, it) }))
        // The consent is answered after doPrepare has asked for it, as a user would.
        println("doPrepare: " + host.call({ host.module.doPrepare(it) }) { host.consent(Activity.RESULT_OK) })
        host.module.startV2Ray(link)
        // This waits for the first event from startV2Ray, for at most 100 steps.
        host.run { host.events.isNotEmpty() }
        println("getVpnStatus: " + host.call({ host.module.getVpnStatus(it) }))
        // One item with id 1. With the type all, results come as EventPing and the batch ends with
        // EventTestSuccess.
        host.module.testAllRealPing(ReadableArray(listOf(mapOf("id" to "1", "content" to link))), "all")
        host.run { host.events.any { it.first == "EventTestSuccess" } }
        println("getCacheRealPingById: " + host.module.getCacheRealPingById("1"))
        host.module.stopV2Ray()
        // Stopping is done when the last event is an EventState.
        host.run { host.events.last().first == "EventState" }
        println("getVpnStatus: " + host.call({ host.module.getVpnStatus(it) }))
    }
}

/** The host's TUN device: Robolectric's VpnService.Builder establishes none. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * Each call creates a new temp file and opens it for read and write.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

/**
 * The host: MainActivity, the bridge context with V2rayModule from V2rayPackage, and the services
 * that the app asks Android to start (Robolectric only records them).
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    /**
     * setup() takes the activity through create, start and resume, so it can start activities for
     * a result.
     */
    val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The module finds the activity here. Tests set it to null to get NO_ACTIVITY.
     */
    val context = ReactApplicationContext(app).apply { currentActivity = activity }
    val events = mutableListOf<Pair<String, Any?>>()
    val services = HashMap<String, ServiceController<Service>>()

    init {
        // Every emitted event is recorded in order and printed.
        context.eventListener = { name, data -> events.add(name to data).also { println("event $name $data") } }
    }

    /**
     * Built through V2rayPackage so startListenBroadcast runs as in the app. single() fails unless
     * there is exactly one module.
     */
    val module = V2rayPackage().createNativeModules(context).single() as V2rayModule

    /** Calls a promise method, does what the user does, and waits for the answer. */
    fun call(method: (Promise) -> Unit, user: () -> Unit = {}): Any? {
        // A resolve with null looks the same as no answer, so call waits all 100 steps and returns
        // null.
        var answer: Any? = null
        method(object : Promise {
            override fun resolve(value: Any?) { answer = value }
            override fun reject(code: String, message: String) { answer = code }
        })
        user()
        run { answer != null }
        return answer
    }

    /** The user's answer to the VPN consent that MainActivity shows. */
    fun consent(resultCode: Int) {
        // Does nothing when no activity was started for a result, for example when consent was
        // already given.
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        // The result goes through MainActivity.onActivityResult, which broadcasts VPN_RESULT.
        shadowOf(activity).receiveResult(request.intent, resultCode, null)
    }

    /** Runs Android in steps of 100 ms, starting and stopping services, until done(). */
    fun run(steps: Int = 100, done: () -> Boolean = { false }) {
        repeat(steps) {
            // Advances the main looper's clock by 100 ms, running due messages and broadcasts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            while (true) {
                // Robolectric only records startService calls. Each recorded intent is delivered
                // here.
                val intent = shadowOf(app).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                // There is one controller per service class. Later intents only reach
                // onStartCommand, as with a running service.
                services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
                    .withIntent(intent).startCommand(0, 0)
            }
            // A service that called stopSelf is destroyed and dropped, so the next start creates
            // it anew.
            services.values.removeIf { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
            if (done()) return
            // Real time for the core and pool threads, which the fake clock does not drive. 100
            // steps sleep at least 2 s.
            Thread.sleep(20)
        }
    }
}
