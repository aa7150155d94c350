package com.meldenor.stream.ui

/**
 * Action that stops the stream,
 * delegating to [PreviewViewModel.stopStream].
 */
internal class PreviewScreenPreviewScreenClosure13x3x7x3x1(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.stopStream()
    }
}
