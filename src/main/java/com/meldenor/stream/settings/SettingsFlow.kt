/*
 * Supplies the active stream settings as a flow, one value per preferences snapshot, resolved
 * through the store.
 */
package com.meldenor.stream.settings

import com.meldenor.stream.core.streaming.StreamSettings

class SettingsFlow(
    private val flow: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>,
    private val store: StreamSettingsStore
) : kotlinx.coroutines.flow.Flow<StreamSettings> {
    /**
     * Wraps each collector in a new SettingsFlowCollector, so every collection maps snapshots on
     * its own.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<StreamSettings>) {
        flow.collect(SettingsFlowCollector(collector, store))
    }
}
