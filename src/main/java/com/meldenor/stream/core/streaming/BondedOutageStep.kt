package com.meldenor.stream.core.streaming

/** The outcome of one stall observation: whether an outage is signaled and whether to fire. */
internal data class BondedOutageStep(val signaled: Boolean, val fire: Boolean)
