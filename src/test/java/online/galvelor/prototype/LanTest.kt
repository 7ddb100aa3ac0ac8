package online.galvelor.prototype

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
class LanTest {
    private val activity = launch().get()
    private val network = Shadow.extract<ShadowNsdManager>(activity.getSystemService(NsdManager::class.java))
    private val type = "_galvelor._tcp"

    private fun lan(message: String, mainFrame: Boolean = true) =
        activity.game.post("megaNativeLanChannel", message, mainFrame = mainFrame)

    private fun service(name: String, port: Int = 0) = NsdServiceInfo().apply {
        serviceName = name
        serviceType = type
        if (port > 0) {
            host = InetAddress.getLoopbackAddress()
            setPort(port)
        }
    }

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun advertiseRegistersThePartyUnderTheServiceType() {
        assertTrue(lan("""{"id":1,"op":"advertise","name":"Table 7"}""").reply().getBoolean("requested"))
        val listener = network.getRegistrationListener(service("Table 7"))
        assertTrue(listener is MegaAndroidLanBridgeAdvertiseListener)
        assertEquals(type, network.getRegisteredServiceInfo(listener)!!.serviceType)
        for (name in listOf("", "x".repeat(64))) {
            assertEquals("LAN_INVALID_NAME", lan("""{"id":2,"op":"advertise","name":"$name"}""").reply().getString("error"))
        }
    }

    @Test
    fun browseRepliesOnceWithTheServicesResolvedInItsWindow() {
        val replies = lan("""{"id":1,"op":"browse"}""")
        val discovery = network.getDiscoveryListeners(type)!!.single()
        discovery.onServiceFound(service("Table 1"))
        discovery.onServiceFound(service("Table 2"))
        idle()
        network.getResolveListeners(service("Table 1"))!!.single().onServiceResolved(service("Table 1", 4001))
        idle()
        network.getResolveListeners(service("Table 2"))!!.single().onServiceResolved(service("Table 2", 4002))
        idle(3_000)
        val services = replies.reply().getJSONArray("services")
        assertEquals(setOf("Table 1 4001", "Table 2 4002"), (0 until services.length()).map {
            services.getJSONObject(it).let { found -> "${found.getString("name")} ${found.getInt("port")}" }
        }.toSet())
        assertEquals("127.0.0.1", services.getJSONObject(0).getString("host"))
        discovery.onServiceFound(service("Table 3"))
        idle()
        assertTrue(network.getResolveListeners(service("Table 3")).isNullOrEmpty())

        val failed = lan("""{"id":2,"op":"browse"}""")
        network.getDiscoveryListeners(type)!!.single().onStartDiscoveryFailed(type, NsdManager.FAILURE_INTERNAL_ERROR)
        idle(3_000)
        assertEquals(0, failed.reply().getJSONArray("services").length())
        assertEquals(1, failed.size)
    }

    @Test
    fun untrustedFramesAreRefused() {
        assertEquals("LAN_UNTRUSTED_FRAME", lan("""{"id":1,"op":"browse"}""", mainFrame = false).reply().getString("error"))
    }
}
