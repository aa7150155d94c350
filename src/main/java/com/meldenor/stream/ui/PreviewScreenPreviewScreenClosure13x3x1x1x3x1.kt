package com.meldenor.stream.ui

/**
 * Action delegating to [PreviewViewModel.cycleInsetShape].
 */
internal class PreviewScreenPreviewScreenClosure13x3x1x1x3x1(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cycleInsetShape()
    }
}
