// Stand-in for the v2ray core (a gomobile library that is not served): it checks the config JSON
// and reports running and stopped, but forwards no traffic. measureOutboundDelay times a TCP
// connect to the first outbound's server.
package libv2ray

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

class V2RayPoint(private val onStartup: () -> Unit) {
    var configureFileContent = ""
    var isRunning = false
        private set

    fun runLoop() {
        JSONObject(configureFileContent)
        onStartup()
        isRunning = true
    }

    fun stopLoop() {
        isRunning = false
    }
}

object Libv2ray {
    fun measureOutboundDelay(config: String): Long = try {
        val settings = JSONObject(config).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
        val server = (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
        val start = System.currentTimeMillis()
        Socket().use { it.connect(InetSocketAddress(server.getString("address"), server.getInt("port")), 5000) }
        System.currentTimeMillis() - start
    } catch (e: Exception) {
        -1L
    }
}
