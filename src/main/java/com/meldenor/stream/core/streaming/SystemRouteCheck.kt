/*
 * Wraps the companion's routability check in a function object, for code that takes an address
 * predicate.
 */
package com.meldenor.stream.core.streaming

import android.net.Network
import java.net.InetAddress

// Reference to SrtUdpRelay.Companion.systemRoutable: (address, network) -> routable.
internal class SystemRouteCheck(private val receiver: SrtUdpRelay.Companion) : (InetAddress, Network?) -> Boolean {
    /**
     * Delegates directly, with no caching or fallback here.
     */
    override fun invoke(address: InetAddress, network: Network?): Boolean =
        receiver.systemRoutable(address, network)
}
