package com.meldenor.stream.ui

/**
 * Action that toggles the audio mute state,
 * delegating to [PreviewViewModel.toggleMute].
 */
internal class ToggleMuteAction(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.toggleMute()
    }
}
