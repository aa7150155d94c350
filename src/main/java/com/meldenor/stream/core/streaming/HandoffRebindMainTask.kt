package com.meldenor.stream.core.streaming

import android.net.Network
import android.util.Log

/**
 * The default network changed mid-stream: rebinds the relay's upstream onto the new network,
 * as long as the controller is still streaming through that same relay.
 */
internal class HandoffRebindMainTask(
    private val controller: RootEncoderStreamController,
    private val relay: SrtUdpRelay,
    private val network: Network,
) : () -> Unit {
    override fun invoke() {
        // Identity check: a late callback for a relay from an earlier start is ignored.
        if (controller.streaming && controller.srtRelay === relay) {
            Log.i("MeldeNorStream", "HANDOFF: default network changed — rebinding relay upstream")
            relay.rebindUpstream(network)
        }
    }
}
