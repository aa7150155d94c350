/*
 * Exposes the selected profile's id as a flow, derived from each preferences snapshot through the
 * store.
 */
package com.meldenor.stream.settings

class SelectedIdFlow(
    private val flow: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>,
    private val store: StreamSettingsStore
) : kotlinx.coroutines.flow.Flow<String?> {
    /**
     * Every collect subscribes to the upstream separately.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        flow.collect(SelectedIdFlowCollector(collector, store))
    }
}
