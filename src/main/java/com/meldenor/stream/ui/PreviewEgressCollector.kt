/*
 * Passes every egress value it receives straight to the stream controller's setEgress, one call
 * per emission.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.StreamEgress

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewEgressCollector(private val model: PreviewViewModel) : FlowCollector<StreamEgress> {
    override suspend fun emit(value: StreamEgress) = model.streamController.setEgress(value)
}
