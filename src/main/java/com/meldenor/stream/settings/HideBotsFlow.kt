package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps stored [Preferences] to the chat hide-bots setting, defaulting to `false`.
 */
class HideBotsFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits one Boolean per upstream Preferences, repeats included; nothing here filters
        // unchanged values.
        flow.collect(HideBotsCollector(collector))
    }
}
