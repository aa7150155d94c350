/*
 * Reacts to the waiting-for-network flag only when the preview is not active: while waiting, it
 * releases the camera and clears the torch.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.isActive

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewWaitingForNetworkCollector(private val model: PreviewViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Nothing to do while the preview is active.
        if (model.active) return
        if (value) {
            model.dualCameraController.release()
            model.clearTorch()
        } else if (model.streamController.state.value.isActive()) {
            model.reopenInternal()
        }
    }
}
