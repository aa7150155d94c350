package com.meldenor.stream.ui

/**
 * Action that selects a dual-camera pair,
 * delegating to [PreviewViewModel.selectPair].
 */
internal class SelectPairAction(
    private val receiver: PreviewViewModel,
) : (DualPair) -> Unit {
    override fun invoke(pair: DualPair) {
        receiver.selectPair(pair)
    }
}
