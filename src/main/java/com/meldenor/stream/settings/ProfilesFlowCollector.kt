/*
 * Receives each preferences snapshot and passes on the profile list that the store reads from it.
 */
package com.meldenor.stream.settings

import com.meldenor.stream.core.streaming.StreamProfile

class ProfilesFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<StreamProfile>>,
    private val store: StreamSettingsStore
) : kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    /**
     * Emits one list per snapshot, in upstream order, and suspends until the downstream collector
     * accepts it.
     */
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        downstream.emit(store.readProfiles(value))
    }
}
