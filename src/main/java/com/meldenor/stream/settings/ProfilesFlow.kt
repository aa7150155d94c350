/*
 * Turns a flow of preferences snapshots into a flow of profile lists, with the settings store
 * doing the conversion.
 */
package com.meldenor.stream.settings

import com.meldenor.stream.core.streaming.StreamProfile

class ProfilesFlow(
    private val flow: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>,
    private val store: StreamSettingsStore
) : kotlinx.coroutines.flow.Flow<List<StreamProfile>> {
    /**
     * Each call collects the upstream again with a fresh adapter, so collectors share no state.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<StreamProfile>>) {
        flow.collect(ProfilesFlowCollector(collector, store))
    }
}
