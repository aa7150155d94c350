package com.meldenor.stream.ui

import com.meldenor.stream.overlay.DeviceStats
import com.meldenor.stream.overlay.ThermalSeverity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream value to a [ThermalSeverity] by collecting the upstream
 * through a [ThermalSeverityCollector] that forwards to the downstream [FlowCollector].
 */
class ThermalSeverityMapFlow(
    private val upstream: Flow<DeviceStats>,
) : Flow<ThermalSeverity> {
    override suspend fun collect(collector: FlowCollector<ThermalSeverity>) {
        // Each collect call re-collects upstream through its own wrapper, so separate collectors
        // share no per-collection state.
        upstream.collect(ThermalSeverityCollector(collector))
    }
}
