/*
 * Forwards each Boolean from the collected flow to the preview model's settings store through
 * mirrorAdaptiveBitrateEnabled.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class PreviewAbrEnabledMirrorCollector(private val model: PreviewViewModel) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) =
        model.appSettingsStore.mirrorAdaptiveBitrateEnabled(value)
}
