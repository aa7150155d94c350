/*
 * Writes each opacity value emitted by the collected flow into the settings store's operator
 * overlay opacity.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewOverlayOpacityCollector(private val model: PreviewViewModel) :
    FlowCollector<Float> {
    override suspend fun emit(value: Float) =
        model.appSettingsStore.setOperatorOverlayOpacity(value)
}
