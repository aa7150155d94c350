package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Streams raw border-related preference values to map into [BorderStyle].
 * Source: [AppSettingsStore] preference keys for border mode, colors, double border, thickness, opacity, and animation.
 */
class BorderPrefsRawFlow(
    /** Emits preference maps used to build [BorderStyle]. */
    private val source: Flow<Preferences>,
) : Flow<AppSettingsStore.BorderPrefsRaw> {
    override suspend fun collect(collector: FlowCollector<AppSettingsStore.BorderPrefsRaw>) {
        // Each collect starts a new collection of the source, and each preferences map yields
        // exactly one raw snapshot.
        source.collect(BorderPrefsRawCollector(collector))
    }
}
