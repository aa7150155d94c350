package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CompositorPreviewView
import com.meldenor.stream.core.gl.TransitionSpec
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that forwards emitted [TransitionSpec] values directly to
 * [CompositorPreviewView.beginTransition].
 */
internal class TransitionCommandCollector(
    private val view: CompositorPreviewView,
) : FlowCollector<TransitionSpec> {
    override suspend fun emit(value: TransitionSpec) {
        view.beginTransition(value)
    }
}
