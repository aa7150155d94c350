/*
 * Wraps the companion's resolve call in a function object, for code that takes a host lookup
 * function.
 */
package com.meldenor.stream.core.streaming

import java.net.InetAddress

// Reference to SrtUdpRelay.Companion.systemResolve: (host, binder) -> address.
internal class SystemResolver(private val receiver: SrtUdpRelay.Companion) : (String, NetworkBinderHandle?) -> InetAddress? {
    /**
     * Delegates directly, so a null result passes through unchanged.
     */
    override fun invoke(host: String, handle: NetworkBinderHandle?): InetAddress? =
        receiver.systemResolve(host, handle)
}
