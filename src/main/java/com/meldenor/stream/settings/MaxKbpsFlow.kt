/*
 * Turns each upstream preferences snapshot into the stored maximum bitrate, emitting one Int per
 * snapshot with no filtering of repeats.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MaxKbpsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(
            object : FlowCollector<Preferences> {
                override suspend fun emit(value: Preferences) {
                    // An absent key emits 0 rather than skipping the snapshot.
                    collector.emit(value[AppSettingsStore.KEY_ABR_MAX_KBPS] ?: 0)
                }
            },
        )
    }
}
