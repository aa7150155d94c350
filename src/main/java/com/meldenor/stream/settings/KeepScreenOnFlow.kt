/*
 * Exposes the keep-screen-on setting as a Boolean flow derived from a Preferences flow.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class KeepScreenOnFlow(
    private val sourceFlow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each call collects the source again, wrapping the caller's collector.
        sourceFlow.collect(KeepScreenOnCollector(collector))
    }
}
