/*
 * Exposes a DeviceStats flow as a ThermalSeverity flow: each collect subscribes to the source anew
 * and converts every item through ThermalSeverityCollector.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.overlay.DeviceStats
import com.meldenor.stream.overlay.ThermalSeverity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThermalSeverityFlow(private val source: Flow<DeviceStats>) : Flow<ThermalSeverity> {
    override suspend fun collect(collector: FlowCollector<ThermalSeverity>) {
        source.collect(ThermalSeverityCollector<DeviceStats>(collector))
    }
}
