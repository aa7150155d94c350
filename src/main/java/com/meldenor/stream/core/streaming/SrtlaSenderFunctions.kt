@file:JvmName("SrtlaSenderKt")

package com.meldenor.stream.core.streaming

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/** Sentinel for `lastSrtRxMs` when no SRT data has been received yet. */
const val NO_OUTAGE_SIGNAL: Long = Long.MIN_VALUE

/** RTT sentinel for a link that has no measurement yet. */
const val RTT_UNKNOWN: Int = -1

/** The first IPv4 candidate that [isRoutable] accepts, or null when there is none. */
fun firstBondRoutableV4(
    candidates: List<InetAddress>,
    isRoutable: (InetAddress) -> Boolean,
): InetAddress? = candidates.firstOrNull { it is Inet4Address && isRoutable(it) }

/**
 * The address to re-pin to: [chosen] when the bond has never connected, is pinned to an
 * IPv6 [current] and an IPv4 [chosen] is available; null otherwise (keep the pin).
 */
fun repinTarget(current: InetAddress?, chosen: InetAddress?, everConnected: Boolean): InetAddress? {
    // Once the bond has connected it never re-pins, even from IPv6 to IPv4; any other
    // address-family pairing keeps the pin.
    if (!everConnected && current is Inet6Address && chosen is Inet4Address) return chosen
    return null
}

/**
 * For each healable link index, compares the [configured] target with the [live] one:
 * a live link bound to a different target (by identity) is stale, and every index with a
 * configured target that is not live and current gets (re)opened.
 */
fun planLinkReconcile(
    healableIndices: Set<Int>,
    configured: Map<Int, Any?>,
    live: Map<Int, Any?>,
): LinkReconcilePlan {
    // A LinkedHashSet keeps stale indices in the iteration order of healableIndices, without
    // duplicates.
    val stale = LinkedHashSet<Int>()
    val toOpen = ArrayList<Int>()
    for (index in healableIndices) {
        val target = configured[index]
        val isLive = live.containsKey(index)
        // Identity, not equals: a live link bound to an equal but distinct target object is still
        // stale.
        val isStale = isLive && live[index] !== target
        if (isStale) stale.add(index)
        val isCurrent = isLive && !isStale
        // Stale indices are reopened too, unless their configured target is null, in which case
        // they are only marked stale.
        if (target != null && !isCurrent) toOpen.add(index)
    }
    return LinkReconcilePlan(stale, toOpen)
}

/**
 * One step of the bonded outage detector: an outage is when a connected bond has received
 * no SRT data for longer than [outageMs]; the signal fires only on the step it begins.
 */
internal fun stepBondedOutage(
    wasSignaled: Boolean,
    everConnected: Boolean,
    nowMs: Long,
    lastSrtRxMs: Long,
    outageMs: Long,
): BondedOutageStep {
    // The sentinel check must come first, since nowMs minus Long.MIN_VALUE overflows. With
    // outageMs 3000, rx at 1000 and now 4500, the gap is 3500, so it is an outage.
    val inOutage = everConnected && lastSrtRxMs != NO_OUTAGE_SIGNAL && nowMs - lastSrtRxMs > outageMs
    return BondedOutageStep(inOutage, inOutage && !wasSignaled)
}

/** Optional links are shown only while present or once they have carried data. */
fun shouldShowBondedLink(optional: Boolean, present: Boolean, totalBytes: Long): Boolean =
    !optional || present || totalBytes > 0L
