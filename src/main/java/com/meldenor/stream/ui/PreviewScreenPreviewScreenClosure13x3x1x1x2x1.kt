package com.meldenor.stream.ui

/**
 * Action delegating to [PreviewViewModel.cycleInsetCorner].
 */
internal class PreviewScreenPreviewScreenClosure13x3x1x1x2x1(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cycleInsetCorner()
    }
}
