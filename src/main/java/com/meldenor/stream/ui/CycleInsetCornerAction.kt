/*
 * Exposes PreviewViewModel.cycleInsetCorner as a no-argument function value, so it can be passed
 * as a plain callback.
 */
package com.meldenor.stream.ui

/**
 * Action delegating to [PreviewViewModel.cycleInsetCorner].
 */
internal class CycleInsetCornerAction(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cycleInsetCorner()
    }
}
