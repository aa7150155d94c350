/*
 * Each collect call starts its own collection of the upstream Preferences flow and emits one
 * Boolean per snapshot through TwitchShowUptimeCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("LocalVariableName")
class TwitchShowUptimeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(TwitchShowUptimeCollector(collector))
}
