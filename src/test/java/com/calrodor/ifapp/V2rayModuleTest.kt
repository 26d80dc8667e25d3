/*
 * Robolectric tests that drive V2rayModule through Host the way the JavaScript side would. They
 * check promise answers, emitted events, started services and stored state. Services start only
 * while Host.run steps the looper, so each check first waits on run with a condition.
 */
package com.calrodor.ifapp

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.media.MediaPlayer
import android.provider.Settings
import com.calrodor.ifapp.v2ray.V2rayPackage
import com.calrodor.ifapp.v2ray.service.AlarmService
import com.calrodor.ifapp.v2ray.service.V2RayProxyOnlyService
import com.facebook.react.bridge.ReadableArray
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class V2rayModuleTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh Host.
     */
    private val host = Host()
    private val id = "b831381d-6324-4d53-ad4f-8cda48b30811"

    /**
     * A minimal vmess link with only ps, add, port and id, so every other field takes the parser's
     * default. The port is written as a JSON string.
     */
    private fun vmess(port: Int) = "vmess://" +
        Base64.getEncoder().encodeToString("""{"ps":"a","add":"127.0.0.1","port":"$port","id":"$id"}""".toByteArray())

    /**
     * The status string the promise resolves with, such as running or stoped.
     */
    private fun status() = host.call({ host.module.getVpnStatus(it) })

    /**
     * The state of every EventState so far, in order, such as 0, 1 or -1.
     */
    private fun state() = host.events.filter { it.first == "EventState" }.map { (it.second as Map<*, *>)["state"] }

    @Test
    fun doPrepareResolvesGrantedAndConsentedAndRejectsTheRest() {
        // A null prepare result means consent was already given, so doPrepare resolves true
        // without a dialog. An intent means the dialog is shown: OK resolves true and cancel gives
        // VPN_DENIED.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, host.call({ host.module.doPrepare(it) }))
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals(true, host.call({ host.module.doPrepare(it) }) { host.consent(Activity.RESULT_OK) })
        assertEquals("VPN_DENIED", host.call({ host.module.doPrepare(it) }) { host.consent(Activity.RESULT_CANCELED) })
        // With no current activity the dialog cannot be shown, and the promise gives NO_ACTIVITY.
        host.context.currentActivity = null
        assertEquals("NO_ACTIVITY", host.call({ host.module.doPrepare(it) }))
    }

    @Test
    @Config(shadows = [ShadowTunBuilder::class])
    fun startV2RayRunsInTheForegroundUntilStopV2Ray() {
        // ShadowTunBuilder makes establish return a descriptor, so the core's start callback
        // succeeds.
        host.module.startV2Ray(vmess(1080))
        host.run { state().isNotEmpty() }
        // One EventState of 0 after the start, and the service holds a foreground notification.
        assertEquals(listOf("0"), state())
        assertNotNull(shadowOf(host.services.values.single().get()).lastForegroundNotification)
        assertEquals("running", status())
        // A new Host with its own module still reads running, so the status does not depend on
        // which module started the VPN.
        val second = Host()
        second.run(5)
        assertEquals("running", second.call({ second.module.getVpnStatus(it) }))
        host.module.stopV2Ray()
        // The service stops itself and Host.run destroys it, then EventState 1 follows the earlier
        // 0.
        host.run { host.services.isEmpty() }
        assertEquals(listOf("0", "1"), state())
        assertEquals("stoped", status())
    }

    @Test
    fun startV2RayFailsOnABadLinkOrWithoutAnInterface() {
        // hello fails to import. The vmess link imports, but without ShadowTunBuilder establish
        // gives no interface and the start callback throws. Both cases end in a single -1 with no
        // service left.
        for (link in listOf("hello", vmess(1080))) {
            host.module.startV2Ray(link)
            host.run { state().isNotEmpty() && host.services.isEmpty() }
            assertEquals(listOf("-1"), state())
            assertEquals("stoped", status())
            // Cleared so that the next link's events are checked on their own.
            host.events.clear()
        }
    }

    @Test
    fun proxyOnlyServiceReportsStartAndStop() {
        // Started directly rather than through the module. The proxy-only service reports 0 on
        // start and 1 once it is destroyed.
        host.app.startService(Intent(host.app, V2RayProxyOnlyService::class.java).putExtra("config", vmess(1080)))
        host.run { state().isNotEmpty() }
        host.services.values.single().destroy()
        host.run(5)
        assertEquals(listOf("0", "1"), state())
    }

    @Test
    fun getConfigByUriReadsEachSchemeAndRejectsTheRest() {
        // Base64 of method:password, the form the ss parser splits.
        val ss = Base64.getEncoder().encodeToString("aes-128-gcm:pw".toByteArray())
        // Each link maps to pieces that must appear in the JSON answer: protocol, address, port,
        // id or secret, and remark. Trojan's [::1] must come back without brackets, and ss comes
        // back as shadowsocks.
        val links = mapOf(
            vmess(443) to listOf("\"vmess\"", "\"127.0.0.1\"", "443", id, "\"a\""),
            "vless://$id@example.com:8443?security=tls&type=ws#b" to listOf("\"vless\"", "example.com", "8443", id, "\"b\""),
            "trojan://secret@[::1]:443#c" to listOf("\"trojan\"", "\"::1\"", "443", "\"secret\"", "\"c\""),
            "ss://$ss@example.org:8388#d" to listOf("\"shadowsocks\"", "example.org", "8388", "\"pw\"", "\"d\""),
        )
        for ((link, parts) in links) {
            val json = host.call({ host.module.getConfigByUri(link, it) }) as String
            parts.forEach { assertTrue("$it in $json", json.contains(it)) }
        }
        // Each of these answers err: an unknown scheme, vmess data that cannot be read as base64
        // JSON, and a vless link with no user part.
        for (link in listOf("hello", "vmess://%%%", "vless://example.com:443")) {
            assertEquals("err", host.call({ host.module.getConfigByUri(link, it) }))
        }
    }

    @Test
    fun testAllRealPingMeasuresEachReadableItem() {
        // A port that was bound and then closed, so a measurement against it fails and reports -1.
        val closed = ServerSocket(0).run { close(); localPort }
        // A listening loopback socket for item a, whose delay must be 0 or more.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val list = ReadableArray(listOf(
                mapOf("id" to "a", "content" to vmess(server.localPort)),
                mapOf("id" to "b", "content" to vmess(closed)),
                mapOf("id" to "c", "content" to "junk"),
            ))
            // Item c is junk and gets no EventPing. The test waits for EventTestSuccess before
            // reading the pings.
            host.module.testAllRealPing(list, "all")
            host.run { host.events.any { it.first == "EventTestSuccess" } }
            val speed = host.events.filter { it.first == "EventPing" }.associate {
                (it.second as Map<*, *>).let { map -> map["id"] to map["speed"].toString().toLong() }
            }
            assertEquals(setOf("a", "b"), speed.keys)
            assertTrue(speed["a"]!! >= 0)
            assertEquals(-1L, speed["b"])
            // The cached delay for a equals the reported one, and an unknown id reads -1.
            assertEquals(speed["a"]!!.toDouble(), host.module.getCacheRealPingById("a"), 0.0)
            assertEquals(-1.0, host.module.getCacheRealPingById("nope"), 0.0)
            host.events.clear()
            // A once batch emits EventOncePing for the two readable items only. The extra run
            // shows that no further event follows.
            host.module.testAllRealPing(list, "once")
            host.run(20) { host.events.size == 2 }
            host.run(5)
            assertEquals(listOf("EventOncePing", "EventOncePing"), host.events.map { it.first })
        }
    }

    @Test
    fun scheduleTaskCallsBackUnlessCancelled() {
        // The first task fires and emits exactly one CallBackEvent with status callback_executed.
        assertEquals("Task scheduled successfully", host.call({ host.module.scheduleTask(1, it) }))
        host.run { host.events.isNotEmpty() }
        assertEquals(listOf("CallBackEvent" to mapOf("status" to "callback_executed")), host.events)
        // This task is cancelled before it fires, and cancelTask resolves with its fixed message.
        // The 80 steps of 100 ms that follow bring no second event.
        host.call({ host.module.scheduleTask(5, it) })
        assertEquals("任务已取消", host.call({ host.module.cancelTask(it) }))
        host.run(80)
        assertEquals(1, host.events.size)
    }

    @Test
    fun deviceIdIsStableAndPlayServicesAreAbsent() {
        val resolver = host.app.contentResolver
        // With no ANDROID_ID the id is a random UUID that is kept and returned again. Once
        // ANDROID_ID is set it wins, and the id becomes the name-based UUID of its bytes.
        val random = host.call({ host.module.getDeviceId(it) }) as String
        UUID.fromString(random)
        assertEquals(random, host.call({ host.module.getDeviceId(it) }))
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "1234abcd")
        assertEquals(UUID.nameUUIDFromBytes("1234abcd".toByteArray()).toString(), host.call({ host.module.getDeviceId(it) }))
        // Both checks resolve false here.
        assertEquals(false, host.call({ host.module.isEnableAD(it) }))
        assertEquals(false, host.call({ host.module.isGooglePlayServicesAvailable(it) }))
    }

    @Test
    fun inviteCodeGoesToTheClipboardAndCalendarEventsAreLogged() {
        // The code must become the primary clip's first item, and createCalendarEvent only logs
        // under the V2rayModule tag.
        host.module.copyTheInviteCode("ABC123")
        val clipboard = host.app.getSystemService(ClipboardManager::class.java)
        assertEquals("ABC123", clipboard!!.primaryClip!!.getItemAt(0).text)
        host.module.createCalendarEvent("a", "b")
        assertTrue(ShadowLog.getLogsForTag("V2rayModule").any { it.msg == "Create event called with name: a and location: b" })
    }

    @Test
    fun alarmServicePlaysTheAlarmSoundLoopingUntilStopped() {
        val players = mutableListOf<MediaPlayer>()
        // Collects each MediaPlayer as it is created, so the test can check its state.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val uri = Settings.System.DEFAULT_ALARM_ALERT_URI
        // Registers the default alarm sound as a 1000 ms track that prepares at once, so the
        // shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
        host.app.startService(Intent(host.app, AlarmService::class.java))
        host.run { players.isNotEmpty() && players[0].isPlaying }
        assertTrue(players.single().isPlaying && players.single().isLooping)
        // A second start creates a second player, which must also play.
        host.app.startService(Intent(host.app, AlarmService::class.java))
        host.run { players.size == 2 && players[1].isPlaying }
        // Destroying the service must release both players, which the shadow reports as END.
        host.services.remove(AlarmService::class.java.name)!!.destroy()
        host.run(20) { players.all { shadowOf(it).state == ShadowMediaPlayer.State.END } }
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.map { shadowOf(it).state })
    }
}
