/*
 * Extracts the stored web-sources string from each upstream preferences snapshot, emitting one
 * String per snapshot.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WebSourcesJsonFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            object : FlowCollector<Preferences> {
                override suspend fun emit(value: Preferences) {
                    // An absent key emits the literal "[]" instead, so every snapshot still
                    // produces a string.
                    collector.emit(value[AppSettingsStore.KEY_WEB_SOURCES] ?: "[]")
                }
            },
        )
    }
}
