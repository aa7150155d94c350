/*
 * Pushes each stabilization setting to the dual camera controller, then reopens the preview only
 * if it is active and no stream is running.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.isActive

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewStabilizationCollector(private val model: PreviewViewModel) :
    FlowCollector<Boolean> {
    override suspend fun emit(stabilization: Boolean) {
        model.dualCameraController.setVideoStabilization(stabilization)
        if (model.active && !model.streamController.state.value.isActive()) model.reopen()
    }
}
