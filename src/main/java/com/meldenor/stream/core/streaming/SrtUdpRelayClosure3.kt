package com.meldenor.stream.core.streaming

import java.net.InetAddress

// Reference to SrtUdpRelay.Companion.systemResolve: (host, binder) -> address.
internal class SrtUdpRelayClosure3(private val receiver: Any) : (String, NetworkBinderHandle?) -> InetAddress? {
    override fun invoke(host: String, handle: NetworkBinderHandle?): InetAddress? =
        (receiver as SrtUdpRelay.Companion).systemResolve(host, handle)
}
