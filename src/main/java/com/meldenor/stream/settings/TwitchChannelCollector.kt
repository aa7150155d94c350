/*
 * Turns each Preferences snapshot into the stored Twitch channel text and passes it to the wrapped
 * String collector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TwitchChannelCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields an empty string, so downstream never sees null.
        collector.emit(value[AppSettingsStore.KEY_TWITCH_CHANNEL] ?: "")
    }
}
