package com.meldenor.stream.core.streaming

import android.util.Log

/**
 * Logs that upstream replies resumed through the relay, as long as the controller is still
 * streaming through that same relay.
 */
internal class UpstreamRecoveredMainTask(
    private val controller: RootEncoderStreamController,
    private val relay: SrtUdpRelay,
) : () -> Unit {
    override fun invoke() {
        // The identity check ignores a relay that was replaced, or streaming that stopped, before
        // this task ran.
        if (controller.streaming && controller.srtRelay === relay) {
            Log.i("MeldeNorStream", "upstream replies resumed through relay")
        }
    }
}
