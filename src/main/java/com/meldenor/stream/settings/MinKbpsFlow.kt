/*
 * Exposes an Int stream over preference snapshots: every collection subscribes upstream afresh,
 * routing each snapshot through a MinKbpsCollector that wraps the downstream collector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MinKbpsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(
            MinKbpsCollector(
                collector,
            ),
        )
    }
}
