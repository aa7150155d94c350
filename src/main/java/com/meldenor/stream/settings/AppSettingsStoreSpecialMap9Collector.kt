package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class AppSettingsStoreSpecialMap9Collector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value
        collector.emit(
            p[AppSettingsStore.KEY_CHAT_TTS_ENABLED] ?: false
        )
    }
}
