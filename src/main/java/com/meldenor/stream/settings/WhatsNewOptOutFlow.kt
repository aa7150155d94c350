/*
 * Turns each upstream Preferences snapshot into the KEY_WHATS_NEW_OPT_OUT value, emitting false
 * when that key is unset.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

internal class WhatsNewOptOutFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // Every snapshot is emitted, even when this key's value is unchanged, because nothing here
        // drops repeats.
        upstream.collect { prefs ->
            collector.emit(prefs[AppSettingsStore.KEY_WHATS_NEW_OPT_OUT] ?: false)
        }
    }
}
