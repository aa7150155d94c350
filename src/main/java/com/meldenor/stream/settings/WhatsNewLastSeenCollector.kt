/*
 * Maps each preferences snapshot to the stored what's-new last-seen Int and forwards it
 * downstream, emitting 0 when unset.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class WhatsNewLastSeenCollector(
    private val target: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        target.emit(value[AppSettingsStore.KEY_WHATS_NEW_LAST_SEEN] ?: 0)
    }
}
