/*
 * Reads the keep-screen-on flag out of each stored Preferences value and passes it on downstream.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class KeepScreenOnCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // A missing key yields true, so an unset setting reads as enabled.
        val mappedValue = (preferences[AppSettingsStore.KEY_KEEP_SCREEN_ON] ?: true)
        collector.emit(mappedValue)
    }
}
