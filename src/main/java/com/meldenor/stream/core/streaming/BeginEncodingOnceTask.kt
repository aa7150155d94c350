/*
 * Captures a start generation, session, settings and endpoint, and passes them to
 * beginEncodingOnce on whatever thread invokes it.
 */
package com.meldenor.stream.core.streaming

/** Calls [RootEncoderStreamController.beginEncodingOnce] directly on the invoking thread. */
internal class BeginEncodingOnceTask(
    private val controller: RootEncoderStreamController,
    private val gen: Int,
    private val session: StreamSession,
    private val settings: StreamSettings,
    private val endpoint: String,
) : () -> Unit {
    override fun invoke() {
        controller.beginEncodingOnce(gen, session, settings, endpoint)
    }
}
