/*
 * Each collect call starts its own collection of the upstream Preferences flow and emits a
 * TwitchTokens or null per snapshot through TwitchTokensCollector.
 */
package com.meldenor.stream.settings

import com.meldenor.stream.core.platform.TwitchTokens
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("LocalVariableName")
class TwitchTokensFlow(
    private val upstream: Flow<Preferences>,
) : Flow<TwitchTokens?> {
    override suspend fun collect(collector: FlowCollector<TwitchTokens?>) =
        upstream.collect(TwitchTokensCollector(collector))
}
