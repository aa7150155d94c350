@file:JvmName("SrtUdpRelayKt")

package com.meldenor.stream.core.streaming

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

// First IP worth dialing: a routable IPv4, then a routable IPv6, then any IPv4, then the first
// address. null only for an empty list.
fun chooseUpstreamAddress(addresses: List<InetAddress>, isRoutable: (InetAddress) -> Boolean): InetAddress? {
    // The early return keeps the final first() from throwing on an empty list.
    if (addresses.isEmpty()) return null
    return addresses.firstOrNull { it is Inet4Address && isRoutable(it) }
        ?: addresses.firstOrNull { it is Inet6Address && isRoutable(it) }
        ?: addresses.firstOrNull { it is Inet4Address }
        ?: addresses.first()
}

// SRT ACK packets carry the RTT in microseconds, big-endian at bytes 20..23.
private const val SRT_CONTROL_TYPE_ACK = 2

fun parseAckRttUs(buf: ByteArray, len: Int): Int? {
    // Bytes 20..23 are read, so 24 bytes are required; a clear top bit marks an SRT data packet,
    // which has no RTT.
    if (len < 24 || (buf[0].toInt() and 0x80) == 0) return null
    // 15-bit control type with the control flag masked off; ACK is 2.
    val type = ((buf[0].toInt() and 0x7F) shl 8) or (buf[1].toInt() and 0xFF)
    if (type != SRT_CONTROL_TYPE_ACK) return null
    // A value with byte 20's top bit set comes back negative, which freshRttUs reports as -1.
    return ((buf[20].toInt() and 0xFF) shl 24) or
        ((buf[21].toInt() and 0xFF) shl 16) or
        ((buf[22].toInt() and 0xFF) shl 8) or
        (buf[23].toInt() and 0xFF)
}

// Echo RTT is usable only while the upstream link itself is alive; -1 otherwise.
fun freshRttUs(rttUs: Int, sinceLastUpstreamMs: Long, staleMs: Long): Int =
    if (rttUs < 0 || sinceLastUpstreamMs > staleMs) -1 else rttUs
