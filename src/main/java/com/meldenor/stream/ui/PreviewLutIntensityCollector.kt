/*
 * Sends each intensity to the holder's current engine, and drops it when there is none.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

class PreviewLutIntensityCollector(private val model: PreviewViewModel) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        model.engineHolder.peek()?.setLutIntensity(value)
    }
}
