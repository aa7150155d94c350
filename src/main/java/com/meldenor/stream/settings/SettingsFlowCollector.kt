/*
 * Resolves the selected profile from each preferences snapshot and sends its settings downstream.
 */
package com.meldenor.stream.settings

import com.meldenor.stream.core.streaming.StreamSettings

class SettingsFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<StreamSettings>,
    private val store: StreamSettingsStore
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    /**
     * Uses the same resolveSelected call as SelectedIdFlowCollector, so the settings and id flows
     * follow one selection rule; each snapshot without a selection gets a newly constructed
     * default.
     */
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        val selected = store.resolveSelected(value)
        // Falls back to default settings when no profile is selected
        downstream.emit(selected?.settings ?: StreamSettings())
    }
}
