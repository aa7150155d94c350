package com.meldenor.stream.ui

/**
 * Action that starts the stream,
 * delegating to [PreviewViewModel.startStream].
 */
internal class PreviewScreenPreviewScreenClosure13x3x7x2x1(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.startStream()
    }
}
