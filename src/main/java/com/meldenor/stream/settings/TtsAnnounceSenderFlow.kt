/*
 * Adapts the Preferences flow into a Boolean flow by passing each downstream collector to
 * TtsAnnounceSenderCollector for mapping.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class TtsAnnounceSenderFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TtsAnnounceSenderCollector(collector))
    }
}
