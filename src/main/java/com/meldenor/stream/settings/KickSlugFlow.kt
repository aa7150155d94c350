package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Forwards each value unchanged; emit suspends until the downstream collector returns.
 */
internal class IntSettingCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Int>,
) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(value: Int) = downstream.emit(value)
}

// The Preferences API hands back T? for every key, so each flow substitutes
// its own fallback there.
internal class KickSlugFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        // An unset key emits an empty string, so an unset slug and a stored empty one look the
        // same.
        upstream.collect { prefs ->
            collector.emit(prefs[AppSettingsStore.KEY_KICK_SLUG].orEmpty())
        }
    }
}
