/*
 * Exposes PreviewViewModel.cycleInsetShape as a no-argument function value, so it can be passed as
 * a plain callback.
 */
package com.meldenor.stream.ui

/**
 * Action delegating to [PreviewViewModel.cycleInsetShape].
 */
internal class CycleInsetShapeAction(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cycleInsetShape()
    }
}
