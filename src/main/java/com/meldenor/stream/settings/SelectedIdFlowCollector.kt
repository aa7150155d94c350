/*
 * Maps each preferences snapshot to the id of the profile that the store resolves as selected.
 */
package com.meldenor.stream.settings

class SelectedIdFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String?>,
    private val store: StreamSettingsStore
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    /**
     * Emits null when no profile resolves, and emits repeated equal ids again.
     */
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        downstream.emit(store.resolveSelected(value)?.id)
    }
}
