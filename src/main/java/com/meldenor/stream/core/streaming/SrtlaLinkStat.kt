package com.meldenor.stream.core.streaming

// Per-link stats snapshot; rttMs is -1 when there is no RTT sample.
data class SrtlaLinkStat(val label: String, val connected: Boolean, val bitrateBps: Long, val bytesTotal: Long = 0L, val rttMs: Int = -1)
