/*
 * Maps each collected item to its ThermalSeverity by casting it to DeviceStats and passing the
 * result downstream.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.overlay.DeviceStats
import com.meldenor.stream.overlay.ThermalSeverity
import com.meldenor.stream.overlay.thermalSeverity

import kotlinx.coroutines.flow.FlowCollector

class ThermalSeverityCollector<T>(private val downstream: FlowCollector<ThermalSeverity>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as DeviceStats).thermalSeverity())
    }
}
