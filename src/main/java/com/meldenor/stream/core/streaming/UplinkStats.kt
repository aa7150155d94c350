package com.meldenor.stream.core.streaming

/**
 * Client-side uplink measurements.
 *
 * [goodputKbps] is null when it is not available. [totalBytes] is the
 * cumulative byte count.
 */
data class UplinkStats(
    val sendKbps: Int,
    val rttMs: Int?,
    val packetsLost: Int?,
    val goodputKbps: Int? = null,
    val totalBytes: Long = 0L,
)
