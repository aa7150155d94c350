package com.meldenor.stream.core.streaming

internal class SetMutedMainTask(
    private val muted: Boolean,
    private val controller: RootEncoderStreamController,
) : () -> Unit {
    override fun invoke() {
        // Reads the mute state back from micSource rather than trusting the requested flag, and
        // forces the level to SILENT when muted.
        if (muted) controller.micSource.mute() else controller.micSource.unMute()
        controller._muted.value = controller.micSource.isMuted()
        if (controller.micSource.isMuted()) controller._micLevel.value = MicLevel.SILENT
    }
}
