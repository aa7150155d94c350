/*
 * Maps each Preferences snapshot to the Rumble chat setting and forwards that Boolean to the
 * wrapped collector.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class RumbleChatEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits false.
        collector.emit(value[AppSettingsStore.KEY_RUMBLE_CHAT_ENABLED] ?: false)
    }
}
