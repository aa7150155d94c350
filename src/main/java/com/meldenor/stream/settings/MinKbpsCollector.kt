/*
 * Emits the minimum ABR bitrate in kbps for each preferences snapshot.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MinKbpsCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unset keys fall back to DEFAULT_ABR_MIN_KBPS; stored values pass through unchanged.
        val minKbps = value[AppSettingsStore.KEY_ABR_MIN_KBPS] ?: AppSettingsStore.DEFAULT_ABR_MIN_KBPS
        collector.emit(minKbps)
    }
}
