package com.meldenor.stream.overlay

/** Aggregated bonded link state: total throughput and an optional RTT. */
data class BondedAggregate(val mbps: Double, val rttMs: Int?)
