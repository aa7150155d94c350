package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.StreamState

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewStreamStateCollector(private val model: PreviewViewModel) : FlowCollector<StreamState> {
    override suspend fun emit(value: StreamState) {
        // Stream stopped or failed → clear the privacy overlay, drop the
        // torch, and release camera and engine when the preview is inactive.
        if (value is StreamState.Idle || value is StreamState.Failed) {
            // setPrivacy runs only when privacy is on, so an overlay that is already off is left
            // alone.
            if (model._privacyActive.value) model.setPrivacy(false, false)
            model.clearTorch()
            // An active preview keeps the camera and engine open after the stream ends.
            if (!model.active) {
                model.dualCameraController.release()
                model.engineHolder.release()
            }
        }
        // Re-evaluate the mic monitor on every state change.
        model.updateMicMonitor()
    }
}
