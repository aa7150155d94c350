/*
 * Maps each preferences snapshot to the TTS skip-commands flag and forwards it downstream, reading
 * a missing key as false.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TtsSkipCommandsCollector(
    private val target: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        target.emit(value[AppSettingsStore.KEY_CHAT_TTS_SKIP_COMMANDS] ?: false)
    }
}
