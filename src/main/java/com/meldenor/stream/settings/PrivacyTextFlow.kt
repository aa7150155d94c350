/*
 * Emits the stored privacy text for each preferences snapshot, with a fixed default when none is
 * stored.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrivacyTextFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Only a missing key uses the default, so a stored empty string is emitted unchanged.
        upstream.collect { p ->
            collector.emit(p[AppSettingsStore.KEY_PRIVACY_TEXT] ?: "Be right back 🙏")
        }
    }
}
