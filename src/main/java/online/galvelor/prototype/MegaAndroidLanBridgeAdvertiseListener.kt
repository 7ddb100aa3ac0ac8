/*
 * Implements every NSD registration callback as a no-op, so successful registration,
 * unregistration and both failure codes cause no reaction here.
 */
package online.galvelor.prototype

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

internal class MegaAndroidLanBridgeAdvertiseListener : NsdManager.RegistrationListener {
    override fun onServiceRegistered(info: NsdServiceInfo) = Unit

    override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit

    override fun onServiceUnregistered(info: NsdServiceInfo) = Unit

    override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
}
