package com.meldenor.stream.core.streaming

import android.net.Network
import java.net.InetAddress

// Reference to SrtUdpRelay.Companion.systemRoutable: (address, network) -> routable.
internal class SrtUdpRelayClosure2(private val receiver: Any) : (InetAddress, Network?) -> Boolean {
    override fun invoke(address: InetAddress, network: Network?): Boolean =
        (receiver as SrtUdpRelay.Companion).systemRoutable(address, network)
}
