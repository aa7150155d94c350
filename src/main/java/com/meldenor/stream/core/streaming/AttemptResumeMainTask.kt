/*
 * Calls the controller's attemptResume when invoked, as a postable task.
 */
package com.meldenor.stream.core.streaming

internal class AttemptResumeMainTask(
    private val controller: RootEncoderStreamController,
) : () -> Unit {
    override fun invoke() {
        controller.attemptResume()
    }
}
