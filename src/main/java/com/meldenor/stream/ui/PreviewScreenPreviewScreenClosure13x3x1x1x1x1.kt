package com.meldenor.stream.ui

/**
 * Action delegating to [PreviewViewModel.swapDualFeeds].
 */
internal class PreviewScreenPreviewScreenClosure13x3x1x1x1x1(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.swapDualFeeds()
    }
}
