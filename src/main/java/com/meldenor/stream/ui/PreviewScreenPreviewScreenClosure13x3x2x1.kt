package com.meldenor.stream.ui

/**
 * Action that toggles the audio mute state,
 * delegating to [PreviewViewModel.toggleMute].
 */
internal class PreviewScreenPreviewScreenClosure13x3x2x1(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.toggleMute()
    }
}
