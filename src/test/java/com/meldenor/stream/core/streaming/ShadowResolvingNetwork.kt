package com.meldenor.stream.core.streaming

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/** Robolectric has no per-network resolver: a network resolves through the JVM's. */
@Implements(Network::class)
class ShadowResolvingNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
