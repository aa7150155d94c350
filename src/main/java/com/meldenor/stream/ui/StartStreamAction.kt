package com.meldenor.stream.ui

/**
 * Action that starts the stream,
 * delegating to [PreviewViewModel.startStream].
 */
internal class StartStreamAction(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.startStream()
    }
}
