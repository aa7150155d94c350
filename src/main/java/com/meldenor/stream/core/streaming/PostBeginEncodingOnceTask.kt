/*
 * Invoking this only enqueues a BeginEncodingOnceMainTask on the controller's mainThread executor,
 * so beginEncodingOnce runs later there rather than on the invoking thread.
 */
package com.meldenor.stream.core.streaming

/** Posts [RootEncoderStreamController.beginEncodingOnce] to the main thread. */
internal class PostBeginEncodingOnceTask(
    private val controller: RootEncoderStreamController,
    private val gen: Int,
    private val session: StreamSession,
    private val settings: StreamSettings,
    private val endpoint: String,
) : () -> Unit {
    override fun invoke() {
        controller.mainThread.execute(
            BeginEncodingOnceMainTask(controller, gen, session, settings, endpoint),
        )
    }
}
