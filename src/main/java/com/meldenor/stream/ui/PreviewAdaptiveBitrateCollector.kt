/*
 * Applies each (enabled, low, high) triple to the stream controller, multiplying both bounds by
 * 1000, so 2500 becomes 2500000.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewAdaptiveBitrateCollector(private val model: PreviewViewModel) :
    FlowCollector<Triple<Boolean, Int, Int>> {
    override suspend fun emit(value: Triple<Boolean, Int, Int>) =
        model.streamController.setAdaptiveBitrate(value.first, value.second * 1000, value.third * 1000)
}
