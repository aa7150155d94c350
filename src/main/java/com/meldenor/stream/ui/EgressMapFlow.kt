/*
 * Exposes an untyped upstream flow as a StreamEgress flow, leaving the per-value conversion to
 * EgressMapCollector.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.streaming.StreamEgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Upstream flow mapped to stream egress values. */
class EgressMapFlow(private val flow: Flow<Any?>) : Flow<StreamEgress> {
    override suspend fun collect(collector: FlowCollector<StreamEgress>) {
        // Each collect call collects the upstream again.
        flow.collect(EgressMapCollector(collector))
    }
}
