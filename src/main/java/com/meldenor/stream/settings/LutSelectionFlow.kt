/*
 * Exposes a preferences flow as LutSelection values; each collect wraps the downstream collector
 * in a new LutSelectionCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LutSelectionFlow(
    private val flow: Flow<Preferences>,
) : Flow<LutSelection> {
    override suspend fun collect(collector: FlowCollector<LutSelection>) {
        flow.collect(LutSelectionCollector(collector))
    }
}
