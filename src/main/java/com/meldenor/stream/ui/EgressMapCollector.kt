/*
 * Adapts a flow of settings into a flow of egress values by casting each item to StreamSettings
 * and forwarding its effectiveEgress.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.StreamEgress
import com.meldenor.stream.core.streaming.StreamSettings

import kotlinx.coroutines.flow.FlowCollector

class EgressMapCollector<T>(private val downstream: FlowCollector<StreamEgress>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as StreamSettings).effectiveEgress)
    }
}
