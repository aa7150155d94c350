package com.meldenor.stream.ui

/**
 * Action that stops the stream,
 * delegating to [PreviewViewModel.stopStream].
 */
internal class StopStreamAction(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.stopStream()
    }
}
