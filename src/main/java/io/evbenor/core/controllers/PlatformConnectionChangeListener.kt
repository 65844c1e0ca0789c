package io.evbenor.core.controllers

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider

/**
 * Watches the device's default network and calls [onChange] when it switches to another network
 * (for example from Wi-Fi to mobile data). The network in use when it starts is not a change.
 * Registering needs the ACCESS_NETWORK_STATE permission.
 */
internal class PlatformConnectionChangeListener(
    platformUtilsProvider: IDytePlatformUtilsProvider,
    private val onChange: () -> Unit,
) {
    /**
     * Null until the first onAvailable. That first callback only records the starting network and
     * does not count as a change.
     */
    private var currentNetwork: Network? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val previousNetwork = currentNetwork
            currentNetwork = network
            // A repeat onAvailable for the same network is ignored. Losing a network with no
            // replacement calls nothing, because onChange fires only when a different network
            // becomes the default.
            if (previousNetwork != null && previousNetwork != network) {
                DyteLogger.info("PlatformConnectionChangeListener::default network changed")
                onChange()
            }
        }
    }

    init {
        // If the service is missing or is not a ConnectivityManager, the safe cast skips
        // registration, and onChange then never fires.
        val context =
            platformUtilsProvider.getPlatformUtils().getAndroidApplicationContext() as Context
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.registerDefaultNetworkCallback(networkCallback)
    }
}
