/*
 * Receives the NSD discovery callbacks for one browse and passes them on to the bridge. Each found
 * service is queued on the bridge's pending deque, and a resolveNext call over the shared results
 * map is posted to the bridge's main handler. A stop, or a failure to start or stop, calls
 * browseFinish with the same shared settled flag, callback, results and manager.
 */
package online.galvelor.prototype

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

internal class MegaAndroidLanBridgeBrowseListener(
    private val settled: AtomicBoolean,
    private val bridge: MegaAndroidLanBridge,
    private val complete: (Boolean, String, JSONArray?) -> Unit,
    private val results: ConcurrentHashMap<String, JSONObject>,
    private val manager: NsdManager,
) : NsdManager.DiscoveryListener {
    /**
     * A failed start ends the browse through the same browseFinish path as a normal stop.
     */
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        bridge.browseFinish(settled, complete, results, manager)
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
        bridge.browseFinish(settled, complete, results, manager)
    }

    /**
     * Completion is driven only by the stop and failure callbacks, so the start needs no action.
     */
    override fun onDiscoveryStarted(serviceType: String) = Unit

    override fun onDiscoveryStopped(serviceType: String) {
        bridge.browseFinish(settled, complete, results, manager)
    }

    override fun onServiceFound(info: NsdServiceInfo) {
        // Once settled is set, late finds are not queued.
        if (settled.get()) return
        // Queue the service and resolve it on the main thread
        synchronized(bridge.pending) { bridge.pending.addLast(info) }
        bridge.main.post { bridge.resolveNext(results) }
    }

    /**
     * Lost services stay in results, because nothing here removes them.
     */
    override fun onServiceLost(info: NsdServiceInfo) = Unit
}
