package com.meldenor.stream.ui

/**
 * Action that selects a dual-camera pair,
 * delegating to [PreviewViewModel.selectPair].
 */
internal class PreviewScreenPreviewScreenClosure13x3x1x3x1(
    private val receiver: PreviewViewModel,
) : (DualPair) -> Unit {
    override fun invoke(pair: DualPair) {
        receiver.selectPair(pair)
    }
}
