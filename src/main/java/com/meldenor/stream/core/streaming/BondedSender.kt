package com.meldenor.stream.core.streaming

/**
 * Seam over the bonded sender that aggregates the device's links onto one tunnel. Opaque (no SDK
 * types), so the pipeline only needs "start" and "stop" and tests can drive it with a fake.
 *
 * [start] returns the local port the bond allocated, or null when the bond could not come up.
 */
interface BondedSender {
    /** Fires when the bond has a link connected. */
    var onLinkConnected: (() -> Unit)?

    /** Fires when the bonded uplink is reported as stalled. */
    var onUpstreamStalled: (() -> Unit)?

    /**
     * Brings the tunnel up forwarding to [upstreamHost]:[upstreamPort]. Returns the bond-allocated
     * local port, or null if the bond could not start this attempt.
     */
    fun start(upstreamHost: String, upstreamPort: Int): Int?

    /** Tear down the tunnel. */
    fun stop()
}
