/*
 * Maps each Preferences snapshot to the chat_tts_enabled flag and forwards it downstream, emitting
 * false while the key is unset.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class TtsEnabledCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[AppSettingsStore.KEY_CHAT_TTS_ENABLED] ?: false
        )
    }
}
