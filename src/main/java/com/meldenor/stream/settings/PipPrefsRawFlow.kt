/*
 * Reads the five Pip keys from each preferences snapshot into a PipPrefsRaw record, leaving absent
 * keys as null because no default or range is applied here.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PipPrefsRawFlow(
    private val upstream: Flow<Preferences>,
) : Flow<AppSettingsStore.PipPrefsRaw> {
    override suspend fun collect(collector: FlowCollector<AppSettingsStore.PipPrefsRaw>) {
        // Every snapshot emits a record, even when no Pip key changed, so collectors may see
        // repeated equal values.
        upstream.collect { p ->
            collector.emit(
                AppSettingsStore.PipPrefsRaw(
                    corner = p[AppSettingsStore.KEY_PIP_CORNER],
                    mainSlot = p[AppSettingsStore.KEY_PIP_MAIN_SLOT],
                    shape = p[AppSettingsStore.KEY_PIP_SHAPE],
                    marginH = p[AppSettingsStore.KEY_PIP_MARGIN_H],
                    marginV = p[AppSettingsStore.KEY_PIP_MARGIN_V],
                ),
            )
        }
    }
}
