package com.meldenor.stream.core.streaming

/**
 * Aggregated per-link numbers for the bonded uplink: how many links are connected, their total
 * bitrate, and the best RTT ([bestRttMs], null when there is none).
 */
data class BondedLinkAggregate(
    val connectedCount: Int,
    val totalBitrateBps: Long,
    val bestRttMs: Int?,
)
