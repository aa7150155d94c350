/*
 * Converts each preferences snapshot into one LutSelection emission downstream.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LutSelectionCollector(
    private val collector: FlowCollector<LutSelection>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing intensity uses LUT_INTENSITY_DEFAULT; any stored value is clamped to 0..1, so
        // 1.7 becomes 1.0.
        val selection = LutSelection(
            preset = parseLutPreset(value[AppSettingsStore.KEY_LUT_PRESET]),
            intensity = (value[AppSettingsStore.KEY_LUT_INTENSITY] ?: LUT_INTENSITY_DEFAULT).coerceIn(0.0f, 1.0f),
        )
        collector.emit(selection)
    }
}
