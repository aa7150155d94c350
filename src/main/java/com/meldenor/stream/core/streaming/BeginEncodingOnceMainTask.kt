package com.meldenor.stream.core.streaming

/** Runs [RootEncoderStreamController.beginEncodingOnce] once it has been posted to the main thread. */
internal class BeginEncodingOnceMainTask(
    private val controller: RootEncoderStreamController,
    private val gen: Int,
    private val session: StreamSession,
    private val settings: StreamSettings,
    private val endpoint: String,
) : () -> Unit {
    /**
     * Runs with the arguments captured at construction, even if invoked later.
     */
    override fun invoke() {
        controller.beginEncodingOnce(gen, session, settings, endpoint)
    }
}
